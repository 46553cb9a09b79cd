/*
 * Static helpers that load files and turn them into Spring AI Document lists, using one Spring AI
 * reader per format. readFile resolves a location into a Resource for those readers. readMultiFile
 * instead extracts text through Tika from an upload or a URL and returns it as one string.
 */
package com.drarenor.athenai.utils;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.ai.document.Document;
import org.springframework.ai.reader.JsonReader;
import org.springframework.ai.reader.TextReader;
import org.springframework.ai.reader.markdown.MarkdownDocumentReader;
import org.springframework.ai.reader.pdf.PagePdfDocumentReader;
import org.springframework.ai.reader.tika.TikaDocumentReader;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class DocumentReader {

    public static List<Document> readText(Resource resource) {
        TextReader textReader = new TextReader(resource);
        return textReader.read();
    }

    public static List<Document> readJson(Resource resource) {
        JsonReader textReader = new JsonReader(resource);
        return textReader.read();
    }

    public static List<Document> readHtml(Resource resource) {
        // HTML goes through the plain text reader, so tags stay in the document text.
        TextReader textReader = new TextReader(resource);
        return textReader.read();
    }

    public static List<Document> readPdf(Resource resource) {
        // PagePdfDocumentReader yields one document per PDF page.
        PagePdfDocumentReader textReader = new PagePdfDocumentReader(resource);
        return textReader.read();
    }

    public static List<Document> readmd(String resource) {
        // Takes a resource location string rather than a Resource, unlike the other readers.
        MarkdownDocumentReader textReader = new MarkdownDocumentReader(resource);
        return textReader.read();
    }

    public static List<Document> readtika(Resource resource) {
        TikaDocumentReader textReader = new TikaDocumentReader(resource);
        return textReader.read();
    }

    public static Resource readFile(String filename) {
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        // DefaultResourceLoader handles "classpath:" prefixes and URLs and treats any other plain
        // path as a class path resource.
        return resourceLoader.getResource(filename);
    }

    public static String readMultiFile(String url, MultipartFile file) {
        // An upload takes precedence over a URL, and with neither "" is returned; document
        // contents are separated by a blank line.
        if (Objects.nonNull(file)) {
            List<Document> documents = new TikaDocumentReader(file.getResource()).get();
            return documents.stream()
                    .map(Document::getFormattedContent)
                    .collect(Collectors.joining("\n\n"));
        } else if (StringUtils.hasText(url)) {
            List<Document> documents = new TikaDocumentReader(url).get();
            return documents.stream()
                    .map(Document::getFormattedContent)
                    .collect(Collectors.joining("\n\n"));
        }
        return "";
    }
    public static void main(String[] args) throws FileNotFoundException {

    }
}
