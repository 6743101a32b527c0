/*
 * Runs one headless soffice process per conversion inside its own temporary work directory, which
 * holds the copied input, the log, a private user profile and the output directory. The process is
 * started under setsid, so a time-out can end its whole process group. Success is judged by a
 * non-empty output file, and the work directory is always deleted. convertTo builds the
 * --convert-to value, adding a JSON options object for PDF.
 */
package com.lanrarix.document.converter;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Converts documents with LibreOffice run headless, one process (in its own process group and
 * with its own profile) a conversion. Settings: converter.path (default soffice) and
 * converter.timeoutMillis (default 120000).
 */
public class LibreOfficeConverter {

    private static final Logger logger = LogManager.getLogger(LibreOfficeConverter.class);

    /**
     * Converts the input, named inputName (its extension tells the converter its format), with
     * the --convert-to value into the output file.
     */
    public static void convert(File input, String inputName, String convertTo, File output)
            throws IOException, ConversionException, NoConvertersRunningException {
        // Looked up on every call, so a changed converter.path takes effect on the next
        // conversion.
        String soffice = findConverter();
        Path work = Files.createTempDirectory("lo");
        try {
            // Characters outside letters, digits, dot, underscore and hyphen become "_", so "my
            // file (1).docx" is copied as "my_file__1_.docx".
            Path in = work.resolve(inputName.replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.copy(input.toPath(), in);
            File log = work.resolve("log").toFile();
            // A profile per work directory means concurrent conversions never share a user
            // installation. Output and errors go to one log file, which is read if the conversion
            // fails.
            Process p = new ProcessBuilder("setsid", soffice, "-env:UserInstallation=" + work.resolve("profile").toUri(),
                    "--headless", "--norestore", "--convert-to", convertTo, "--outdir", work.resolve("out").toString(),
                    in.toString()).redirectErrorStream(true).redirectOutput(log).start();
            long timeout = Long.getLong("converter.timeoutMillis", 120000L);
            try {
                if (!p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                    // soffice leaves soffice.bin behind unless its whole group is ended
                    new ProcessBuilder("kill", "-KILL", "--", "-" + p.pid()).start().waitFor();
                    p.destroyForcibly().waitFor();
                    throw new ConversionException("Conversion of " + inputName + " took too long and has been aborted", true);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
                throw new ConversionException("Conversion of " + inputName + " interrupted", true);
            }
            String name = in.getFileName().toString();
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            // The part before the first ":" is the output extension, so
            // "pdf:writer_pdf_Export:{...}" gives "pdf" and the file expected is
            // out/my_file__1_.pdf.
            String extension = convertTo.split(":")[0];
            File result = work.resolve("out").resolve(base + "." + extension).toFile();
            // soffice can exit normally without producing anything, so a missing or empty file is
            // the failure signal. This counts as a document error (false), not a service failure.
            if (!result.isFile() || result.length() == 0) {
                String message = Files.readString(log.toPath()).trim();
                logger.error("Conversion of " + inputName + " to " + extension + " failed: " + message);
                throw new ConversionException("Unable to convert " + inputName + " to " + extension + ": " + message, false);
            }
            // REPLACE_EXISTING lets the caller pass an empty temporary file that has already been
            // created.
            Files.move(result.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Runs after a success, a time-out or a failure alike, removing the profile, the log
            // and any output left behind.
            FileUtilities.deleteTree(work);
        }
    }

    /**
     * The converter's --convert-to value for the format, with the instruction's PDF options.
     */
    public static String convertTo(ConversionFormat format, ConversionInstruction ci) {
        // Any format other than PDF gets its plain filter, which is null for DOCX.
        if (format != ConversionFormat.PDF) {
            return format.getConverterFilter();
        }
        JSONObject options = new JSONObject();
        if (ci.getPdfPassword() != null && !ci.getPdfPassword().isEmpty()) {
            // Options are only added when set, so default settings give the plain PDF filter.
            // Values are typed for the converter, such as {"Quality":{"type":"long","value":"90"}}
            // for quality 90.
            options.put("EncryptFile", option("boolean", "true"));
            options.put("DocumentOpenPassword", option("string", ci.getPdfPassword()));
        }
        if (ci.getPdfWatermark() != null && !ci.getPdfWatermark().isEmpty()) {
            options.put("Watermark", option("string", ci.getPdfWatermark()));
        }
        if (ci.isPdfArchiveMode()) {
            options.put("SelectPdfVersion", option("long", "2"));
        }
        if (ci.isPdfTagged()) {
            options.put("UseTaggedPDF", option("boolean", "true"));
        }
        if (ci.getPdfImageCompressionQuality() > 0) {
            options.put("Quality", option("long", String.valueOf(ci.getPdfImageCompressionQuality())));
        }
        // The JSON is appended after a second colon, for example
        // pdf:writer_pdf_Export:{"UseTaggedPDF":{"type":"boolean","value":"true"}}.
        return options.isEmpty() ? format.getConverterFilter() : format.getConverterFilter() + ":" + options;
    }

    private static JSONObject option(String type, String value) {
        return new JSONObject().put("type", type).put("value", value);
    }

    private static String findConverter() throws NoConvertersRunningException {
        String path = System.getProperty("converter.path", "soffice");
        // A value containing "/" is taken as a path and checked directly; a bare name is searched
        // for in each PATH directory in order, and the first executable match wins.
        if (path.contains("/")) {
            if (new File(path).canExecute()) {
                return path;
            }
        } else {
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                if (new File(dir, path).canExecute()) {
                    return new File(dir, path).getPath();
                }
            }
        }
        // Reached when nothing executable is found; an unset PATH gives a search of the current
        // directory only.
        throw new NoConvertersRunningException("No converter found at " + path);
    }
}
