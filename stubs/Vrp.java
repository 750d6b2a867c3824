// Stand-in for the real solvers p.exe and p2.exe, which are not part of the project.
// Run from source by the wrappers stubs/p.exe (GRASP: Vrp <base>) and stubs/p2.exe
// (Vrp <base> <mode>: 1 tour geant, 2 split, 3 recherche locale), <base> being the work
// folder followed by the uuid. It reads <base>.inst and the other input files and writes
// the result files that the service reads; the formats are in the README.
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Vrp {
    static int n;
    static long Q;
    static double[] x, y;
    static long[] d;

    // cout entre deux points : distance euclidienne arrondie
    static long c(int a, int b) {
        return Math.round(Math.hypot(x[a] - x[b], y[a] - y[b]));
    }

    static double[] nombres(String fichier) throws Exception {
        return Arrays.stream(Files.readString(Path.of(fichier)).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
    }

    // tour geant du plus proche voisin, tire au hasard parmi les largeur plus proches non visites
    static int[] tour(Random hasard, int largeur) {
        int[] t = new int[n];
        List<Integer> restants = new ArrayList<>();
        for (int i = 1; i <= n; i++) restants.add(i);
        int courant = 0;
        for (int k = 0; k < n; k++) {
            final int de = courant;
            restants.sort(Comparator.comparingLong(v -> c(de, v)));
            courant = restants.remove(hasard.nextInt(Math.min(Math.max(1, largeur), restants.size())));
            t[k] = courant;
        }
        return t;
    }

    // Split de Prins : decoupage du tour, dans son ordre, en tournees de charge au plus Q et de cout total minimal
    static List<int[]> split(int[] t) {
        long[] v = new long[n + 1];
        int[] pred = new int[n + 1];
        Arrays.fill(v, Long.MAX_VALUE);
        v[0] = 0;
        for (int i = 0; i < n; i++) {
            long charge = 0, cout = 0;
            for (int j = i; j < n && (charge += d[t[j]]) <= Q; j++) {
                cout = j == i ? c(0, t[i]) + c(t[i], 0) : cout - c(t[j - 1], 0) + c(t[j - 1], t[j]) + c(t[j], 0);
                if (v[i] + cout < v[j + 1]) {
                    v[j + 1] = v[i] + cout;
                    pred[j + 1] = i;
                }
            }
        }
        List<int[]> trips = new ArrayList<>();
        for (int j = n; j > 0; j = pred[j]) trips.add(0, Arrays.copyOfRange(t, pred[j], j));
        return trips;
    }

    static long cout(int[] trip) {
        long s = 0;
        for (int k = 0; k <= trip.length; k++) s += c(k == 0 ? 0 : trip[k - 1], k == trip.length ? 0 : trip[k]);
        return s;
    }

    // 2-opt dans chaque tournee, jusqu'a ce qu'aucun mouvement n'ameliore
    static List<int[]> deuxOpt(List<int[]> trips) {
        for (int[] trip : trips) {
            boolean ameliore = true;
            while (ameliore) {
                ameliore = false;
                for (int i = 0; i < trip.length; i++) {
                    for (int j = i + 1; j < trip.length; j++) {
                        int avant = i == 0 ? 0 : trip[i - 1], apres = j == trip.length - 1 ? 0 : trip[j + 1];
                        if (c(avant, trip[j]) + c(trip[i], apres) < c(avant, trip[i]) + c(trip[j], apres)) {
                            for (int a = i, b = j; a < b; a++, b--) {
                                int tmp = trip[a];
                                trip[a] = trip[b];
                                trip[b] = tmp;
                            }
                            ameliore = true;
                        }
                    }
                }
            }
        }
        return trips;
    }

    static long cout(List<int[]> trips) {
        return trips.stream().mapToLong(Vrp::cout).sum();
    }

    // solution : "nb_tournee cout", puis une ligne "nb_client cout c1 ... ck" par tournee
    static String texte(List<int[]> trips) {
        StringBuilder s = new StringBuilder(trips.size() + " " + cout(trips) + "\n");
        for (int[] trip : trips) {
            s.append(trip.length).append(' ').append(cout(trip));
            for (int client : trip) s.append(' ').append(client);
            s.append('\n');
        }
        return s.toString();
    }

    public static void main(String[] args) throws Exception {
        String base = args[0];
        double[] v = nombres(base + ".inst");
        n = (int) v[0];
        Q = (long) v[1];
        x = new double[n + 1];
        y = new double[n + 1];
        d = new long[n + 1];
        for (int i = 0; i <= n; i++) {
            x[i] = v[2 + 3 * i];
            y[i] = v[3 + 3 * i];
            d[i] = (long) v[4 + 3 * i];
        }
        String mode = args.length > 1 ? args[1] : "grasp";
        if (mode.equals("1")) {
            int[] t = tour(new Random(), 1);
            StringBuilder s = new StringBuilder();
            for (int client : t) s.append(s.length() == 0 ? "" : " ").append(client);
            Files.writeString(Path.of(base + ".res"), s + "\n");
        } else if (mode.equals("2")) {
            int[] t = Arrays.stream(nombres(base + ".tg")).mapToInt(a -> (int) a).toArray();
            Files.writeString(Path.of(base + ".out"), texte(split(t)));
        } else if (mode.equals("3")) {
            int[] s = Arrays.stream(nombres(base + ".in")).mapToInt(a -> (int) a).toArray();
            List<int[]> trips = new ArrayList<>();
            for (int k = 0, p = 2; k < s[0]; k++, p += 2 + s[p]) trips.add(Arrays.copyOfRange(s, p + 2, p + 2 + s[p]));
            Files.writeString(Path.of(base + ".out"), texte(deuxOpt(trips)));
        } else {
            int largeur = (int) v[v.length - 2], profondeur = (int) v[v.length - 1];
            Random hasard = new Random();
            List<int[]> meilleure = null;
            for (int it = 0; it < profondeur || meilleure == null; it++) {
                List<int[]> sol = deuxOpt(split(tour(hasard, largeur)));
                if (meilleure == null || cout(sol) < cout(meilleure)) meilleure = sol;
            }
            // ecrit a cote puis renomme : le .res n'existe qu'une fois complet
            Files.writeString(Path.of(base + ".tmp"), texte(meilleure));
            Files.move(Path.of(base + ".tmp"), Path.of(base + ".res"), StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
