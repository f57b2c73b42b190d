// Stand-in for RAID arrays speaking NMP (no device is rebuilt here): starts every array of a config
// file in one process, e.g. java -cp stubs/target/classes stubs.array.ArrayMain stubs/arrays.properties
package stubs.array;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public final class ArrayMain {
    private ArrayMain() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String file = args.length > 0 ? args[0] : "stubs/arrays.properties";
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            config.load(in);
        }
        List<NmpArray> arrays = NmpArray.fromConfig(config);
        if (arrays.isEmpty()) {
            System.err.println("no arrays in " + file + " (key 'arrays')");
            System.exit(2);
        }
        for (NmpArray array : arrays) {
            array.start();
            System.out.println("array " + array.getAddress() + ": system " + array.getSystemId()
                    + " listening on TCP and UDP " + NmpArray.NMP_PORT);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> arrays.forEach(NmpArray::stop)));
        Thread.currentThread().join();
    }
}
