import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the geometry resources 1.dat ... 61.dat that JVIRUS.loadVirus reads, one for each entry
 * of names[] in JVIRUS.initVirusList, taking (h,k) from the entry's label.
 *
 * Run from the project's root: java tools/MakeGeometry.java
 *
 * Layout (big-endian): short vertex count, short bond count, then x, y, z floats per vertex and
 * two short vertex indices per bond. Vertices 0-11 are the icosahedron's corners, the others the
 * sites of the (h,k) lattice laid on its 20 faces; the bonds are the lattice bonds, then the 30
 * icosahedron edges.
 */
public class MakeGeometry {

	static final double PHI = (1 + Math.sqrt(5)) / 2;
	// x, the viewing axis, is a 2-fold axis; turning by 31.7 degrees about axis 2 brings a corner
	// onto it.
	static final double[][] CORNERS = {
		{0, 1, PHI}, {0, 1, -PHI}, {0, -1, PHI}, {0, -1, -PHI},
		{1, PHI, 0}, {1, -PHI, 0}, {-1, PHI, 0}, {-1, -PHI, 0},
		{PHI, 0, 1}, {PHI, 0, -1}, {-PHI, 0, 1}, {-PHI, 0, -1}};

	List<double[]> vertices = new ArrayList<double[]>();
	List<int[]> bonds = new ArrayList<int[]>();
	Set<Long> bondKeys = new HashSet<Long>();

	public static void main(String[] args) throws IOException {
		String source = Files.readString(Path.of("src/main/java/JVIRUS.java"));
		Matcher m = Pattern.compile("names\\[(\\d+)\\] = \"T=\\d+ +\\(h,k\\) = \\((\\d+),(\\d+)\\)\"")
			.matcher(source);
		Files.createDirectories(Path.of("src/main/resources"));
		while (m.find()) {
			int entry = Integer.parseInt(m.group(1)) + 1;
			MakeGeometry g = new MakeGeometry(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			g.write("src/main/resources/" + entry + ".dat");
		}
	}

	static boolean isEdge(double[] a, double[] b) {
		return Math.abs(dist(a, b) - 2) < 1e-9;
	}

	static double dist(double[] a, double[] b) {
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])
			+ (a[2] - b[2]) * (a[2] - b[2]));
	}

	MakeGeometry(int h, int k) {
		int t = h * h + h * k + k * k;
		for (double[] c : CORNERS)
			vertices.add(c);
		List<int[]> faces = new ArrayList<int[]>();
		for (int a = 0; a < 12; a++)
			for (int b = a + 1; b < 12; b++)
				for (int c = b + 1; c < 12; c++)
					if (isEdge(CORNERS[a], CORNERS[b]) && isEdge(CORNERS[b], CORNERS[c])
						&& isEdge(CORNERS[a], CORNERS[c]))
						faces.add(outward(a, b, c));

		// A lattice point (i, j) = i*e1 + j*e2 lies on a face triangle 0, A = (h, k), B = (-k, h+k)
		// at barycentric weights (T-U-V, U, V) / T of the face's corners 0, 1, 2.
		List<int[]> across = new ArrayList<int[]>();
		int[][] steps = {{1, 0}, {0, 1}, {-1, 1}, {-1, 0}, {0, -1}, {1, -1}};
		int n = h + k;
		for (int[] f : faces)
			for (int i = -n; i <= n; i++)
				for (int j = -n; j <= 2 * n; j++) {
					int[] w = weights(h, k, t, i, j);
					if (w[0] < 0 || w[1] < 0 || w[2] < 0)
						continue;
					int site = site(f, w, t);
					for (int[] d : steps) {
						int[] q = weights(h, k, t, i + d[0], j + d[1]);
						if (q[0] >= 0 && q[1] >= 0 && q[2] >= 0) {
							addBond(bonds, site, site(f, q, t));
							continue;
						}
						// Beyond edge (a, b): the neighbour face across it, unfolded, has corners
						// a, b and the mirror of c, so the weights become (wa+wc, wb+wc, -wc).
						for (int c = 0; c < 3; c++) {
							int a = (c + 1) % 3, b = (c + 2) % 3;
							if (q[c] >= 0 || q[a] + q[c] < 0 || q[b] + q[c] < 0)
								continue;
							int[] g = {f[a], f[b], apex(f[a], f[b], f[c])};
							addBond(across, site, site(g, new int[] {q[a] + q[c], q[b] + q[c], -q[c]}, t));
						}
					}
				}
		// The first bond lies within one face, a full step long.
		bonds.addAll(across);
		for (int a = 0; a < 12; a++)
			for (int b = a + 1; b < 12; b++)
				if (isEdge(CORNERS[a], CORNERS[b]))
					bonds.add(new int[] {a, b});
	}

	static int[] weights(int h, int k, int t, int i, int j) {
		int u = (h + k) * i + k * j;
		int v = -k * i + h * j;
		return new int[] {t - u - v, u, v};
	}

	/** Orders a face's corners counterclockwise seen from outside. */
	static int[] outward(int a, int b, int c) {
		double[] p = CORNERS[a], q = CORNERS[b], r = CORNERS[c];
		double[] u = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
		double[] v = {r[0] - p[0], r[1] - p[1], r[2] - p[2]};
		double dot = (u[1] * v[2] - u[2] * v[1]) * p[0] + (u[2] * v[0] - u[0] * v[2]) * p[1]
			+ (u[0] * v[1] - u[1] * v[0]) * p[2];
		return dot > 0 ? new int[] {a, b, c} : new int[] {a, c, b};
	}

	/** The corner other than c that makes a face with a and b. */
	static int apex(int a, int b, int c) {
		for (int x = 0; x < 12; x++)
			if (x != a && x != b && x != c && isEdge(CORNERS[x], CORNERS[a]) && isEdge(CORNERS[x], CORNERS[b]))
				return x;
		throw new IllegalStateException();
	}

	/** The index of the site at weights w on face f, added when new. */
	int site(int[] f, int[] w, int t) {
		double[] p = new double[3];
		for (int c = 0; c < 3; c++)
			for (int x = 0; x < 3; x++)
				p[x] += CORNERS[f[c]][x] * w[c] / t;
		for (int s = 12; s < vertices.size(); s++)
			if (dist(vertices.get(s), p) < 1e-6)
				return s;
		vertices.add(p);
		return vertices.size() - 1;
	}

	void addBond(List<int[]> list, int a, int b) {
		if (bondKeys.add((long) Math.min(a, b) << 32 | Math.max(a, b)))
			list.add(new int[] {a, b});
	}

	void write(String file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeShort(vertices.size());
			out.writeShort(bonds.size());
			for (double[] v : vertices)
				for (double x : v)
					out.writeFloat((float) x);
			for (int[] b : bonds) {
				out.writeShort(b[0]);
				out.writeShort(b[1]);
			}
		}
	}
}
