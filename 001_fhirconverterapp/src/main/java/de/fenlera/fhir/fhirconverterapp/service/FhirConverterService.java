/*
 * Scans an input directory tree on a cron schedule and converts each file that has the input
 * extension with FhirConverter, writing the result under the output directory. Each matching file
 * goes to one of two executors: a single thread for files over the size limit, so large files run
 * one at a time, and a cached pool for all other files. A concurrent set of absolute paths is
 * shared by the scheduler and the worker threads, and it stops a file from being queued again
 * while its task is pending or running. After a conversion, the source file is moved to the done
 * directory, or to the error directory on any exception. Both targets are found by swapping the
 * input directory inside the file's path.
 */
package de.fenlera.fhir.fhirconverterapp.service;

import de.fenlera.fhir.lib.FhirConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.freeutils.charset.iso646.ISO646DECharset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class FhirConverterService {

    private final Logger log = LoggerFactory.getLogger(FhirConverterService.class);

    /**
     * Threads are created as needed, so many small files can be converted in parallel.
     */
    private final ExecutorService executorService;
    private final ExecutorService largeFileExecutorService;
    // accessed by the scheduler thread and the worker threads
    private final Set<String> editedFiles = ConcurrentHashMap.newKeySet();

    /**
     * Output and move targets are built by replacing this string inside absolute file paths, so it
     * must appear verbatim in getAbsolutePath output.
     */
    @Value("${fhir.inputDir}")
    private String inputDir;
    @Value("${fhir.errorDir}")
    private String errorDir;
    @Value("${fhir.doneDir}")
    private String doneDir;
    @Value("${fhir.outputDir}")
    private String outputDir;
    @Value("${fhir.fileExtensionOutput}")
    private String fileExtensionOutput;
    @Value("${fhir.fileExtensionInput}")
    private String fileExtensionInput;
    /**
     * SpEL wraps the property in a Boolean, so any value other than a case-insensitive "true"
     * reads as false.
     */
    @Value("#{new Boolean('${fhir.printExtractedXMLs}')}")
    private boolean printExtractedXMLs;
    @Value("#{new Boolean('${fhir.createMissingFolders}')}")
    private boolean createMissingFolders;
    /**
     * Defaults to ISO-8859-1 when the property is absent.
     */
    @Value("${fhir.encoding:#{'ISO-8859-1'}}")
    private String encoding;

    public FhirConverterService() {
        this.largeFileExecutorService = Executors.newSingleThreadExecutor();
        this.executorService = Executors.newCachedThreadPool();
        log.info("FhirConverterService gestartet");
    }

    @Scheduled(cron = "${fhir.timer}")
    public void scanInputDirectory() {
        log.info("Lese das Inputverzeichnis: {}",inputDir);
        Path inputPath = Paths.get(inputDir);
        // If the directory is missing, this tick scans nothing; once the directory exists, the
        // next tick scans it.
        if (Files.exists(inputPath)){
            readDirectory(inputPath.toFile());
        }else {
            createInputDirectory(inputPath);
        }
        log.debug("Lesen des Inputverzeichnis abgeschlossen");
    }

    private void readDirectory(File directory) {
        final File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null || files.length == 0) {
            log.info("Verzeichnis enthält keine Dateien: {}", directory.getAbsolutePath());
        } else {
            for (File file : files) {
                // Recursion keeps the subfolder path, which the output and move targets reproduce
                // under their own roots.
                if (file.isDirectory())
                    readDirectory(file);
                else if (file.getName().endsWith(fileExtensionInput)) {
                    scheduleThread(file);
                } else
                    log.info("Keine {} Datei:{}", fileExtensionInput, file.getName());
            }
        }
    }

    private void createInputDirectory(Path inputPath) {
        if (createMissingFolders){
            try {
                Files.createDirectories(inputPath);
            } catch (IOException e) {
                log.error("Das Inputverzeichnis existiert nicht und kann nicht erzeugt werden", e);
            }
        }else {
            log.error("Das Inputverzeichnis existiert nicht");
        }
    }

    private void scheduleThread(File file) {
        final String name = file.getAbsolutePath();
        // A path stays in the set until convertFile has returned, including the move to done or
        // error.
        if (!editedFiles.contains(name) && file.exists()) {
            editedFiles.add(name);
            Runnable task = () -> {
                convertFile(file);
                editedFiles.remove(name);
            };
            log.debug("Thread erstellt für: {}", name);
            //Large files get an own executor(Single Thread)
            if (file.length() > 4_000_000) { // 4MB
                log.info("Large File scheduled: {}", name);
                largeFileExecutorService.submit(task);
            } else {
                log.info("File scheduled: {}", name);
                executorService.submit(task);
            }
        } else
            log.debug("Datei \"{}\" wird bereits verarbeitet. ", file.getName());
    }

    /**
     * Any other name, even a valid charset name, falls back to ISO-8859-1.
     */
    private Charset getCharsetFromString(String encoding) {
        return switch (encoding) {
            case "ISO-646" -> new ISO646DECharset();
            case "UTF-8" -> StandardCharsets.UTF_8;
            default -> StandardCharsets.ISO_8859_1;
        };
    }

    private void convertFile(File file) {
        log.info("Konvertiere Datei:{}", file.getName());
        // The whole result is buffered in memory first, so a failed conversion writes no output
        // file.
        try (var outputStream = new ByteArrayOutputStream()) {
            try (var fhirConverter = new FhirConverter(outputStream, getCharsetFromString(encoding));
                 var inputStream = new FileInputStream(file)) {
                if (printExtractedXMLs) log.warn("printExtractedXMLs ist aktiviert. Diese Option kann zu einer hohen belastung der Festplatte führen!");
                fhirConverter.convert(inputStream, printExtractedXMLs);
            }
            // Example: with /in/a/x.dat, inputDir /in, outputDir /out, and extensions .dat and
            // .xml, stripping 4 characters gives /in/a/x, then /out/a/x, then /out/a/x.xml. The
            // replace call changes every occurrence of inputDir.
            final String outputFileName = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - fileExtensionInput.length()).replace(inputDir, outputDir) + fileExtensionOutput;

            //create output Folders as necessary
            if (createMissingFolders) Files.createDirectories(Paths.get(outputFileName.substring(0, 1 + outputFileName.lastIndexOf(File.separator))));
            //Save file in output dir:
            try (FileOutputStream fos = new FileOutputStream(outputFileName)) {
                // The source is moved only after the output has been written.
                outputStream.writeTo(fos);
                outputStream.flush();
                //move File to done location
                moveToDirectory(file, doneDir);
            }
        } catch (Exception e) {
            // Failures in conversion, folder creation or writing all lead here, so in each of
            // these cases the source goes to errorDir.
            log.error("Beim Verarbeiten von \"" + file.getName() + "\" ist ein Fehler aufgetreten. Verschieben in 'Error' Ordner.", e);
            //move File to error location
            moveToDirectory(file, errorDir);
        }
        log.info("Ende der Konvertierung von Datei: {}", file.getName());
    }

    private void moveToDirectory(File file, String directory) {
        try {
            // The substring up to and including the last separator is the parent folder to create.
            var targetLocation = file.getAbsolutePath().replace(inputDir, directory);
            //create Folders as necessary
            if (createMissingFolders) Files.createDirectories(Paths.get(targetLocation.substring(0, 1 + targetLocation.lastIndexOf(File.separator))));
            // REPLACE_EXISTING overwrites a file left there earlier under the same relative path.
            Files.move(Paths.get(file.getAbsolutePath()), Paths.get(targetLocation), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The failure is only logged. The file stays in the input directory and is picked up
            // again at the next scan.
            log.error("Es trat ein Fehler beim Verschieben der Datei in das Fehler Verzeichnis auf:", e);
        }
    }

}
