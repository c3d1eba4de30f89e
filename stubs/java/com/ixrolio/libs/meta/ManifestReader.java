/*
 * Stand-in for the maker's own ManifestReader library, which is not published where this project
 * builds. It reads the main attributes of the manifest of the jar that holds this class, which for
 * the packaged program is the program's own jar.
 */
package com.ixrolio.libs.meta;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class ManifestReader {

    public record ManifestData(Set<Map.Entry<Object, Object>> properties) {
    }

    public static ManifestData getManifestData() {
        try (JarFile jar = new JarFile(new File(ManifestReader.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            return new ManifestData(jar.getManifest().getMainAttributes().entrySet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
