// Stand-in for JNA's Native with Windows' user32 behind it. On Linux JNA refuses the calling convention of
// every StdCallLibrary, so loadLibrary answers a proxy instead: SystemParametersInfoA(20 = SPI_SETDESKWALLPAPER,
// ...) applies the wallpaper that reg (stubs/reg) stored under HKCU\Control Panel\Desktop when it names a
// readable image, records it in ~/.registry/desktop-wallpaper, prints it and returns true; else false.
// On the classpath ahead of the real JNA jar only for runs here and for tests.
package com.sun.jna;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class Native {

    /**
     * Ignores name, unlike JNA, which loads the named native library behind the interface.
     */
    public static <T> T loadLibrary(String name, Class<T> interfaceClass) {
        return interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass},
                (proxy, method, args) -> method.getName().equals("SystemParametersInfoA") && (int) args[0] == 20 && setWallpaper()));
    }

    private static boolean setWallpaper() throws Exception {
        Path registry = Path.of(System.getenv("HOME"), ".registry");
        Path value = registry.resolve("hkcu\\control panel\\desktop").resolve("wallpaper");
        if (!Files.exists(value))
            return false;
        String wallpaper = Files.readString(value);
        File file = new File(wallpaper);
        if (!file.canRead() || ImageIO.read(file) == null)
            return false;
        Files.writeString(registry.resolve("desktop-wallpaper"), wallpaper);
        System.out.println("desktop wallpaper: " + wallpaper);
        return true;
    }
}
