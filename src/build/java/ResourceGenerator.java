import java.io.File;
import java.io.IOException;

/**
 * Build-time generator of the MIDlet's binary resources. The build (pom.xml, maven-antrun-plugin,
 * phase generate-resources) compiles everything under src/build/java with the build's JDK and runs
 * this class with one argument: the directory the resources go to (target/classes, whose files
 * end up in the jar and on the test classpath). It writes nothing yet.
 */
public class ResourceGenerator {
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            throw new IllegalArgumentException("usage: ResourceGenerator <output dir>");
        }
        File out = new File(args[0]);
        if (!out.isDirectory() && !out.mkdirs()) {
            throw new IOException("cannot create " + out);
        }
    }
}
