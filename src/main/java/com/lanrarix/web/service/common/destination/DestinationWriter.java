package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.ServiceRenderRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Gives each destination, and the answer, its own formats from the rendered file (one document,
 * or a zip of "document.EXT" entries when several formats were rendered). Several formats, or one
 * with compressSingleFormat, go out as a zip; each file is named after outputName.
 */
public class DestinationWriter {

    /**
     * A destination for which no formats were given.
     */
    public static class DestinationException extends Exception {
        private static final long serialVersionUID = 1L;

        public DestinationException(String message) {
            super(message);
        }
    }

    private final File rendered;
    private final ServiceRenderRequest request;
    private final ConversionFormat[] formats;
    private final List<Path> folders = new ArrayList<Path>();
    private File result;
    private DestinationOutput bundle;
    private List<ConversionFormat> bundleFormats;

    /**
     * @param formats the formats the request itself asked for
     */
    public DestinationWriter(File rendered, ServiceRenderRequest request, ConversionFormat[] formats) {
        this.rendered = rendered;
        this.request = request;
        this.formats = formats;
    }

    public static DestinationFormats formatsFor(ServiceRenderRequest request, OutputDestination destination,
            ConversionFormat[] formats) throws DestinationException {
        List<ConversionFormat> f = destination.getFormats() != null ? destination.getFormats() : Arrays.asList(formats);
        if (f.isEmpty()) {
            throw new DestinationException("No formats for [" + destination.getName() + "]");
        }
        return new DestinationFormats(f);
    }

    /**
     * A bundle gets the zip of its formats. An e-mail after a bundle gets that zip (or, with
     * mailNoZipAttachments, the bundle's documents); any other destination a document a format.
     */
    public DestinationOutput write(OutputDestination destination) throws DestinationException, IOException {
        List<ConversionFormat> wanted = formatsFor(request, destination, formats).getFormats();
        if (destination.isBundle()) {
            bundleFormats = wanted;
            bundle = new DestinationOutput(make(wanted, true));
            return bundle;
        }
        if (destination.isEmail() && ((EmailDestination) destination).isAttachBundle() && bundle != null) {
            return request.isMailNoZipAttachments() ? new DestinationOutput(make(bundleFormats, false)) : bundle;
        }
        return new DestinationOutput(make(wanted, false));
    }

    /**
     * @return the answer's document, in the request's formats
     */
    public synchronized File getResultFile() throws IOException, DestinationException {
        if (result == null) {
            List<ConversionFormat> f = formatsFor(request, new OutputDestination("response", null), formats).getFormats();
            result = make(f, f.size() > 1 || request.isCompressSingleFormat()).get(0);
        }
        return result;
    }

    private List<File> make(List<ConversionFormat> wanted, boolean zip) throws IOException {
        Path folder = Files.createTempDirectory("dest");
        folders.add(folder);
        String name = request.getOutputName() == null ? "document" : request.getOutputName();
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        List<File> files = new ArrayList<File>();
        for (ConversionFormat format : wanted) {
            File file = folder.resolve(base + "." + format.getExtension()).toFile();
            extract(format, file);
            files.add(file);
        }
        if (!zip) {
            return files;
        }
        File zipFile = folder.resolve(base + ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
        return Collections.singletonList(zipFile);
    }

    private void extract(ConversionFormat format, File target) throws IOException {
        if (request.getConversionInstruction().getConversionFormats().length <= 1) {
            Files.copy(rendered.toPath(), target.toPath());
            return;
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(rendered))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                if (e.getName().equals("document." + format.getExtension())) {
                    Files.copy(in, target.toPath());
                    return;
                }
            }
        }
        throw new IOException("The render holds no " + format);
    }

    /**
     * Deletes the rendered file and every file made from it.
     */
    public void close() {
        FileUtilities.delete(rendered);
        for (Path folder : folders) {
            try {
                FileUtilities.deleteTree(folder);
            } catch (IOException e) {
                // already gone
            }
        }
    }
}
