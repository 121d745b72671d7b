// Stand-in for FML's mod loading: constructs the @Mod class, registers its subscribers, fires registry events.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]*)\"");

    private ModLoader() {
    }

    /**
     * Constructs the mod class with an FMLJavaModLoadingContext, registers each subscriber class on its bus
     * (MOD: modBus, FORGE: MinecraftForge.EVENT_BUS; every dist, as this JVM is client and servers), then posts
     * RegisterEvent on modBus for blocks, items and block entity types. Returns the mod instance.
     */
    public static Object load(String modId, Class<?> modClass, List<Class<?>> subscriberClasses, IEventBus modBus) {
        ModList.get().setLoaded(modId, true);
        Object mod = construct(modClass, new FMLJavaModLoadingContext(modId, modBus));
        for (Class<?> subscriber : subscriberClasses) {
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            // The annotation's modid and dist are not checked; FML registers a subscriber only for
            // its own mod and the running dist.
            boolean modBusSubscriber = annotation != null && annotation.bus() == Mod.EventBusSubscriber.Bus.MOD;
            (modBusSubscriber ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
        }
        // Only these three registries get a RegisterEvent; FML posts one for every registry.
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCK_ENTITY_TYPES));
        // No lifecycle events such as FMLCommonSetupEvent are posted by this method, unlike FML's
        // loading.
        return mod;
    }

    private static Object construct(Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            try {
                Constructor<?> constructor = modClass.getDeclaredConstructor(FMLJavaModLoadingContext.class);
                constructor.setAccessible(true);
                return constructor.newInstance(context);
            } catch (NoSuchMethodException e) {
                Constructor<?> constructor = modClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    /** Classes of the package (and its subpackages) carrying @Mod.EventBusSubscriber, sorted by name. */
    public static List<Class<?>> findSubscribers(String packageName) {
        List<Class<?>> found = new ArrayList<>();
        for (Class<?> type : scan(packageName)) {
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                found.add(type);
            }
        }
        return found;
    }

    /** The @Mod(modId) class of the classpath root (directory or jar) that holds META-INF/mods.toml. */
    public static Class<?> findModClass(String modId) {
        URL toml = loader().getResource("META-INF/mods.toml");
        if (toml == null) {
            return null;
        }
        TreeSet<String> names = new TreeSet<>();
        try {
            if ("jar".equals(toml.getProtocol())) {
                URLConnection connection = toml.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                    collectJar(jar, "", names);
                }
            } else {
                Path root = Paths.get(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(file -> file.toString().endsWith(".class"))
                            .forEach(file -> names.add(className(root.relativize(file).toString()
                                    .replace(File.separatorChar, '/'))));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (String name : names) {
            try {
                // Classes are loaded, uninitialised, to read @Mod; FML finds it from bytecode scan
                // data without loading classes.
                Class<?> type = Class.forName(name, false, loader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return type;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: skipped
            }
        }
        return null;
    }

    /** The first modId="..." of META-INF/mods.toml on the classpath; null if there is none. */
    public static String readModId() {
        InputStream stream = loader().getResourceAsStream("META-INF/mods.toml");
        if (stream == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line-by-line regex, not a TOML parse as in FML: only a double-quoted modId
                // starting its line counts, whatever section it is in.
                Matcher matcher = MOD_ID.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads (without initialising) every class of the package found in classpath directories and jars. */
    private static List<Class<?>> scan(String packageName) {
        String prefix = packageName.replace('.', '/') + "/";
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader().getResources(prefix);
            while (roots.hasMoreElements()) {
                collect(roots.nextElement(), prefix, names);
            }
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.endsWith(".jar") && Files.isRegularFile(Paths.get(entry))) {
                    try (JarFile jar = new JarFile(entry)) {
                        collectJar(jar, prefix, names);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader()));
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: skipped, as FML skips classes it cannot read
            }
        }
        return classes;
    }

    private static void collect(URL url, String prefix, TreeSet<String> names) throws IOException {
        if ("file".equals(url.getProtocol())) {
            Path directory;
            try {
                directory = Paths.get(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            Path base = directory;
            for (int i = 0; i < prefix.split("/").length; i++) {
                base = base.getParent();
            }
            Path classRoot = base;
            try (Stream<Path> files = Files.walk(directory)) {
                files.filter(file -> file.toString().endsWith(".class"))
                        .forEach(file -> names.add(className(classRoot.relativize(file).toString()
                                .replace(File.separatorChar, '/'))));
            }
        } else if ("jar".equals(url.getProtocol())) {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                collectJar(jar, prefix, names);
            }
        }
    }

    private static void collectJar(JarFile jar, String prefix, TreeSet<String> names) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String entry = entries.nextElement().getName();
            if (entry.startsWith(prefix) && entry.endsWith(".class")) {
                names.add(className(entry));
            }
        }
    }

    private static String className(String resourcePath) {
        return resourcePath.substring(0, resourcePath.length() - ".class".length()).replace('/', '.');
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModLoader.class.getClassLoader();
    }
}
