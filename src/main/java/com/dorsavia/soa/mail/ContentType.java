package com.dorsavia.soa.mail;

/**
 * MIME type of a mail body
 */
public enum ContentType {
    TEXT("text/plain");

    private final String type;

    ContentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
