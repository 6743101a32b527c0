/*
 * A template's path, always starting with a slash, so equality and hashing compare paths as plain
 * strings.
 */
package com.lanrarix.template.store;

/**
 * Names one template by its full path, such as "/invoices/invoice.docx".
 */
public class TemplateIdentifier {

    private final String fullPath;

    public TemplateIdentifier(String fullPath) {
        // "invoices/a.docx" and "/invoices/a.docx" end up equal.
        this.fullPath = fullPath.startsWith("/") ? fullPath : "/" + fullPath;
    }

    public String getFullPath() {
        return fullPath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TemplateIdentifier && fullPath.equals(((TemplateIdentifier) o).fullPath);
    }

    @Override
    public int hashCode() {
        return fullPath.hashCode();
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
