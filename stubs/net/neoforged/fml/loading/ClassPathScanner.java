// Stand-in for FML's class scan: finds the classes on the class path that carry an annotation.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public final class ClassPathScanner {
    private ClassPathScanner() {
    }

    // Classes under the package prefix ("" for all) whose bytes name the annotation and that carry it at run time.
    public static List<Class<?>> findAnnotated(Class<? extends Annotation> annotation, String packagePrefix) {
        byte[] needle = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        String dirPrefix = packagePrefix.replace('.', '/');
        Set<String> names = new TreeSet<>();
        for (Path entry : classPath()) {
            try {
                if (Files.isDirectory(entry)) scanDirectory(entry, dirPrefix, needle, names);
                else if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) scanJar(entry, dirPrefix, needle, names);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + entry, e);
            }
        }
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : names) {
            try {
                // Candidates are loaded here, though not initialized, and a class that fails to
                // load or link is dropped silently, whereas FML's own scan reads annotations from
                // the class bytes without loading any class.
                Class<?> c = Class.forName(name, false, loader);
                if (c.isAnnotationPresent(annotation)) found.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                // Not loadable here: not ours.
            }
        }
        return found;
    }

    // The class path entries, following the Class-Path of jar manifests (surefire hands a manifest-only jar).
    private static Set<Path> classPath() {
        Set<Path> out = new LinkedHashSet<>();
        for (String s : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!s.isEmpty()) addEntry(Path.of(s).toAbsolutePath().normalize(), out);
        return out;
    }

    private static void addEntry(Path p, Set<Path> out) {
        if (!out.add(p) || !p.toString().endsWith(".jar") || !Files.isRegularFile(p)) return;
        try (JarFile jar = new JarFile(p.toFile())) {
            Manifest mf = jar.getManifest();
            String cp = mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (cp == null) return;
            for (String ref : cp.trim().split("\\s+")) {
                if (ref.isEmpty()) continue;
                Path q = ref.startsWith("file:") ? Path.of(java.net.URI.create(ref)) : p.getParent().resolve(ref);
                addEntry(q.toAbsolutePath().normalize(), out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable manifest: scan the jar alone.
        }
    }

    private static void scanDirectory(Path root, String dirPrefix, byte[] needle, Set<String> names) throws IOException {
        Path start = dirPrefix.isEmpty() ? root : root.resolve(dirPrefix);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                if (rel.endsWith(".class") && !rel.endsWith("module-info.class") && contains(Files.readAllBytes(f), needle))
                    names.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
            }
        }
    }

    private static void scanJar(Path path, String dirPrefix, byte[] needle, Set<String> names) throws IOException {
        try (JarFile jar = new JarFile(path.toFile())) {
            for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                String n = e.getName();
                if (!n.endsWith(".class") || !n.startsWith(dirPrefix) || n.startsWith("META-INF/") || n.endsWith("module-info.class")) continue;
                try (InputStream in = jar.getInputStream(e)) {
                    if (contains(in.readAllBytes(), needle)) names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                }
            }
        }
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0, end = hay.length - needle.length; i <= end; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
