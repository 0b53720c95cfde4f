/*
 * Starts the whole Spring Boot application through its main method and drives the running service
 * only through the file system. Input, output, done and error folders all sit under one fresh
 * temporary directory. The timer property is set to `* * * * * *`, which a Spring cron reads as
 * every second, so scans repeat while a test waits. Each test drops a file into the input folder
 * and polls with `await` for its effect: a moved file, an output file or a log line in the
 * captured output. All tests share one application context and one root folder, so every test uses
 * its own file names, and tests that change service fields by reflection restore them in
 * `finally`.
 */
package de.fenlera.fhir.fhirconverterapp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenlera.fhir.lib.Ta7Input;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

@SpringBootTest(properties = "fhir.timer=* * * * * *", useMainMethod = SpringBootTest.UseMainMethod.ALWAYS)
@ExtendWith(OutputCaptureExtension.class)
class FhirConverterServiceTest {

    /**
     * Created in a static initializer, so the folder exists before the dynamic property source
     * reads it; the test class does not delete it afterwards.
     */
    private static final Path ROOT = createRoot();
    /**
     * Only a path; the folder itself comes from `drop` or from the service recreating it.
     */
    private static final Path IN = ROOT.resolve("in");

    @Autowired
    private FhirConverterService service;

    /**
     * Wraps the checked `IOException` so the method can serve a static field initializer; a
     * failure here aborts class initialisation and all tests.
     */
    private static Path createRoot() {
        try {
            return Files.createTempDirectory("fhirconverter");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registered before the context starts, so the service sees these four folders instead of its
     * configured ones.
     */
    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry) {
        registry.add("fhir.inputDir", IN::toString);
        registry.add("fhir.outputDir", () -> ROOT.resolve("out").toString());
        registry.add("fhir.doneDir", () -> ROOT.resolve("done").toString());
        registry.add("fhir.errorDir", () -> ROOT.resolve("error").toString());
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, then checks once more, so a condition met
     * on the last round passes and a timeout fails as an assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Creating the parent folders lets names with a subfolder, such as `sub/good.xml`, land in a
     * matching subfolder of the input.
     */
    private static Path drop(String name, String content) throws IOException {
        Path file = IN.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file;
    }

    private static String sammelrechnung() throws Exception {
        // Swaps the patient names for non-ASCII ones before the eRezept is signed, so the encoding
        // test sees letters that differ per charset.
        return Ta7Input.sammelrechnung("1.3", Ta7Input.E_REZEPT.replace("Ann+a", "Zoë").replace("Łukasz", "Müller"), Ta7Input.ABGABEDATEN);
    }

    /** Converts one file and returns its output. */
    private static byte[] convert(String name) throws Exception {
        drop(name + ".xml", sammelrechnung());
        Path output = ROOT.resolve("out").resolve(name + ".edi");
        // The output is read only once the input shows up in done, which treats that move as the
        // end of the conversion.
        await(() -> Files.exists(ROOT.resolve("done").resolve(name + ".xml")));
        return Files.readAllBytes(output);
    }

    @Test
    void startsAndScansOnTheTimer(CapturedOutput output) throws Exception {
        // The German log line is the scan message; it proves the timer fired with the configured
        // input folder.
        await(() -> output.getAll().contains("Lese das Inputverzeichnis: " + IN));
    }

    @Test
    void createsTheMissingInputFolder() throws Exception {
        // Deletes the input folder under the running service; the next scan has to create it
        // again.
        FileSystemUtils.deleteRecursively(IN);
        await(() -> Files.isDirectory(IN));
    }

    @Test
    void leavesFilesWithoutTheInputExtension(CapturedOutput output) throws Exception {
        Path file = drop("notes.txt", "<Bundle/>");
        // A file without the `.xml` extension is only logged by name and stays where it was
        // dropped.
        await(() -> output.getAll().contains("Keine .xml Datei:notes.txt"));
        assertTrue(Files.exists(file));
    }

    @Test
    void convertsAGoodFileInASubfolderAndMovesItToDone(CapturedOutput output) throws Exception {
        Path file = drop("sub/good.xml", sammelrechnung());
        // The subfolder is mirrored into both done and out, with `.xml` turned into `.edi`.
        await(() -> Files.exists(ROOT.resolve("done/sub/good.xml")));
        assertFalse(Files.exists(file));
        String edifact = Files.readString(ROOT.resolve("out/sub/good.edi"));
        assertTrue(edifact.startsWith("UNA:+,? '") && edifact.contains("BES+20,50'") && edifact.contains("UNZ+1+ARZABR00001'"));
        assertTrue(output.getAll().contains("File scheduled: " + file));
    }

    @Test
    void movesBadFilesToErrorWithoutOutput(CapturedOutput output) throws Exception {
        String good = sammelrechnung();
        // Three kinds of failure: no XML at all, an unknown profile version, and an empty
        // mandatory sender.
        drop("bad1.xml", "kein XML");
        drop("bad2.xml", good.replace("Bundle|1.3", "Bundle|9.9"));
        drop("bad3.xml", good.replace("<issuer><identifier><value value='308412345'/>", "<issuer><identifier><value value=''/>"));
        for (String name : new String[] {"bad1", "bad2", "bad3"}) {
            await(() -> Files.exists(ROOT.resolve("error").resolve(name + ".xml")));
            assertFalse(Files.exists(ROOT.resolve("out").resolve(name + ".edi")));
        }
        assertTrue(output.getAll().contains("Pflichtfeld darf nicht leer sein: Absender"));
    }

    @Test
    void writesTheConfiguredEncoding() throws Exception {
        try {
            // Under the default ISO-646 setting the non-ASCII letters come out as the expected
            // string shows.
            assertTrue(new String(convert("din"), StandardCharsets.US_ASCII).contains("NAD+109500969+987654321+19800517+M}ller Zoe'"));
            // Changes a private field of the shared service bean, so later conversions in this
            // test use the new charset.
            ReflectionTestUtils.setField(service, "encoding", "UTF-8");
            assertTrue(new String(convert("utf8"), StandardCharsets.UTF_8).contains("Müller Zoe"));
            ReflectionTestUtils.setField(service, "encoding", "windows-1252");
            // For the letters checked here, windows-1252 and ISO-8859-1 use the same bytes, so the
            // output can be read back as ISO-8859-1.
            assertTrue(new String(convert("latin1"), StandardCharsets.ISO_8859_1).contains("Müller Zoe"));
        } finally {
            // Restores the value the first assertion relied on, even when an assertion fails, so
            // other tests see it.
            ReflectionTestUtils.setField(service, "encoding", "ISO-646");
        }
    }

    @Test
    void printsTheExtractedXmlsIntoOut() throws Exception {
        // A relative folder in the working directory, not under the temporary root; the extracted
        // XMLs are written there.
        File out = new File("out");
        FileSystemUtils.deleteRecursively(out);
        ReflectionTestUtils.setField(service, "printExtractedXMLs", true);
        try {
            convert("print");
            String[] files = out.list();
            assertEquals(3, files.length);
            // The file is named after the Rezept bundle identifier `RB1` and holds the
            // Sammelrechnung identifier.
            assertTrue(Files.readString(out.toPath().resolve("Rezept_RB1_Bundle.xml")).contains("ARZFHR00001"));
        } finally {
            ReflectionTestUtils.setField(service, "printExtractedXMLs", false);
            FileSystemUtils.deleteRecursively(out);
        }
    }

    @Test
    void convertsLargeFilesOnTheSingleThreadExecutor(CapturedOutput output) throws Exception {
        // An XML comment after the root element stays well-formed but adds about 4 MB, enough to
        // send the file down the large-file path.
        Path file = drop("large.xml", sammelrechnung() + "<!--" + " ".repeat(4_000_000) + "-->");
        await(() -> Files.exists(ROOT.resolve("done/large.xml")));
        assertTrue(output.getAll().contains("Large File scheduled: " + file));
        assertTrue(Files.exists(ROOT.resolve("out/large.edi")));
    }
}
