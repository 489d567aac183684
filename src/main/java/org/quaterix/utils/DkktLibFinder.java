/*
 * Finds the path of the DkktAgent.jar library. On Linux it returns a fixed path without searching.
 * Elsewhere it walks the ESP folder under each Program Files directory named by the environment
 * and returns the first match it finds. If no walk finds the jar, or every walk fails, it falls
 * back to the jar name joined to homePath.
 */
package org.quaterix.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DkktLibFinder {
	private static final Logger LOG = LoggerFactory.getLogger(DkktLibFinder.class);

	private static final String DKKT_LIB_PATH_LINUX = "/opt/esp/dkkt/pirit/DkktAgent.jar";

	public static String getDkktLibPath(String homePath, boolean isLinux) {
		if  (isLinux)
			return DKKT_LIB_PATH_LINUX;

		final String serviceName = "ESP";
		final String libName = "DkktAgent.jar";

		// Either variable may be unset, so null entries are skipped. ProgramFiles is searched
		// before ProgramFiles(x86).
		String[] programFilesPaths = new String[] { System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)") };
		for (String programFilesPath : programFilesPaths) {
			if (programFilesPath != null) {
				try {
					// A walk error is logged and the loop moves on to the next directory instead
					// of giving up.
					List<Path> foundFiles = findFileByName(resolve(programFilesPath, serviceName), libName);
					if (foundFiles.isEmpty()) {
						continue;
					}
					LOG.debug("Windows: DkktAgent.Jar found in path {}", foundFiles.get(0).toAbsolutePath());
					return foundFiles.get(0).toAbsolutePath().toString();
				} catch (IOException e) {
					LOG.error("Window DkktAgent.Jar search error", e);
				}
			}
		}

		// The fallback path is returned without checking that the file exists.
		return resolve(homePath, libName);
	}

	/**
	 * Collects every file under startPath whose name matches, in walk order. The caller uses only
	 * the first one.
	 */
	private static List<Path> findFileByName(String startPath, final String fileName) throws IOException {
		final List<Path> foundFiles = new ArrayList<>();

		Path startDir = Paths.get(startPath);

		Files.walkFileTree(startDir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				// The name check ignores case, so "dkktagent.JAR" also matches.
				if (file.getFileName().toString().equalsIgnoreCase(fileName))
					foundFiles.add(file);
				return FileVisitResult.CONTINUE;
			}

			// Returning CONTINUE stops an unreadable entry from ending the whole walk early.
			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// skip files that cannot be accessed
				return FileVisitResult.CONTINUE;
			}
		});
		return foundFiles;
	}

	/**
	 * With a backslash separator, "C:\Program Files\" plus "ESP" gives "C:\Program Files\ESP".
	 * Without the trailing separator, one is inserted.
	 */
	private static String resolve(String path, String pathToResolve) {
		if (path.endsWith(File.separator))
			return path + pathToResolve;
		return path + File.separator + pathToResolve;
	}
}
