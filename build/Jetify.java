/*
 * Copies each entry of the input jar (args[0]) into the output jar (args[1]) in the same order.
 * Class entries are parsed by ASM, passed through a ClassRemapper that rewrites every type name by
 * the first matching prefix in NAMES, and written back out. All other entries keep their bytes as
 * they were.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step (build/resources.sh): what Android's jetifier does for a library built on the old support library
 * (material-dialogs 0.9): rewrites its classes' android.support references onto the AndroidX classes.
 * Usage: java -cp asm.jar:asm-commons.jar build/Jetify.java IN.jar OUT.jar
 */
public class Jetify {
    /**
     * The first matching prefix wins, so the three RecyclerView and layout manager entries must
     * stay above the general v7 widget one. For example,
     * android/support/v7/widget/RecyclerView$Adapter becomes
     * androidx/recyclerview/widget/RecyclerView$Adapter, while android/support/v7/widget/CardView
     * falls through to androidx/appcompat/widget/CardView.
     */
    static final String[][] NAMES = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/graphics/", "androidx/core/graphics/"},
        {"android/support/v4/util/", "androidx/collection/"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
        {"android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"},
        {"android/support/v7/widget/", "androidx/appcompat/widget/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Names arrive in internal form, with slashes, which is why the prefixes use
                // slashes; a name that matches no prefix is returned unchanged.
                for (String[] pair : NAMES) {
                    if (name.startsWith(pair[0])) {
                        return pair[1] + name.substring(pair[0].length());
                    }
                }
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // Flags 0 copy the existing max stack, locals and stack map frames instead of
                    // recomputing them, which would require loading the referenced classes.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // The new entry carries only the name, so its size and CRC are worked out for the
                // rewritten bytes rather than taken from the old entry.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }
}
