// Part of the stand-in host: loads mods the way Forge does. It finds every classpath root that holds
// META-INF/mods.toml, constructs each @Mod class under it and registers each @Mod.EventBusSubscriber class's
// static @SubscribeEvent methods on the event bus. Mods load once per JVM, as in the game.
package standin;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Loader {
    private static final List<Object> MODS = new ArrayList<>();
    private static boolean loaded;

    private Loader() {
    }

    /** The constructed @Mod objects. */
    public static synchronized List<Object> loadMods() {
        if (loaded) {
            return MODS;
        }
        loaded = true;
        ClassLoader classLoader = Loader.class.getClassLoader();
        try {
            List<Class<?>> subscribers = new ArrayList<>();
            Enumeration<URL> tomls = classLoader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                for (String name : classNames(tomls.nextElement())) {
                    Class<?> type = Class.forName(name, false, classLoader);
                    if (type.isAnnotationPresent(Mod.class)) {
                        MODS.add(type.getDeclaredConstructor().newInstance());
                        System.out.println("[loader] constructed @Mod(\"" + type.getAnnotation(Mod.class).value() + "\") " + name);
                    }
                    if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                        subscribers.add(type);
                    }
                }
            }
            for (Class<?> subscriber : subscribers) {
                // Every subscriber class goes onto MinecraftForge.EVENT_BUS whatever its bus and
                // value settings say. Forge puts bus = MOD subscribers on the mod's own event bus
                // and skips classes whose Dist does not match the running side.
                MinecraftForge.EVENT_BUS.register(subscriber);
                System.out.println("[loader] subscribed " + subscriber.getName());
            }
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not load mods", e);
        }
        return MODS;
    }

    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class"))
                        .forEach(name -> names.add(toClassName(name)));
            }
            return names;
        }
        Path root = Paths.get(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(file -> file.toString().endsWith(".class"))
                    .forEach(file -> names.add(toClassName(root.relativize(file).toString())));
        }
        return names;
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }
}
