// Stand-in for Minecraft's Language.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Translations read from every assets/<namespace>/lang/en_us.json on the class path. */
public abstract class Language {
    private static volatile Language instance;

    /**
     * Loads lazily on first call and is never replaced; the game loads its default table when the
     * class initializes and lets the client swap in another language.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    /**
     * Gathers en_us.json from every namespace on the class path, with a later root overriding an
     * earlier one's keys; the game's default table reads only the minecraft namespace.
     */
    private static Language loadDefault() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) roots.add(Path.of(entry));
        // Class path roots seen through the class loader too (a forked test runner's class path is a manifest jar).
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Language.class.getClassLoader();
        for (String marker : new String[] {"assets", "META-INF/neoforge.mods.toml", "pack.mcmeta"}) {
            try {
                for (URL url : Collections.list(cl.getResources(marker))) {
                    Path root = root(url, marker);
                    if (root != null) roots.add(root);
                }
            } catch (IOException e) {
                // no roots from this marker
            }
        }
        Map<String, String> table = new HashMap<>();
        for (Path p : roots) {
            try {
                if (Files.isDirectory(p)) {
                    Path assets = p.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> namespaces = Files.list(assets)) {
                        for (Path ns : (Iterable<Path>) namespaces::iterator) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in, table);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(p) && p.toString().endsWith(".jar")) {
                    try (ZipFile zip = new ZipFile(p.toFile())) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry e = entries.nextElement();
                            String n = e.getName();
                            if (n.startsWith("assets/") && n.endsWith("/lang/en_us.json") && n.split("/").length == 4) {
                                try (InputStream in = zip.getInputStream(e)) {
                                    read(in, table);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // an unreadable entry adds no translations
            }
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

            @Override
            public boolean has(String key) { return table.containsKey(key); }
        };
    }

    /** The class path root (directory or jar) holding the resource found at {@code url} under the name {@code marker}. */
    private static Path root(URL url, String marker) {
        try {
            if ("file".equals(url.getProtocol())) {
                Path p = Path.of(url.toURI());
                for (int i = marker.split("/").length; i > 0 && p != null; i--) p = p.getParent();
                return p;
            }
            if ("jar".equals(url.getProtocol())) {
                String s = url.getPath();
                int bang = s.indexOf("!/");
                return bang < 0 ? null : Path.of(new URI(s.substring(0, bang)));
            }
        } catch (URISyntaxException | RuntimeException e) {
            // not a local root
        }
        return null;
    }

    private static void read(InputStream in, Map<String, String> table) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        // Values are kept as written; the game's loader rewrites numeric format specifiers such as
        // %d into %s.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
    }
}
