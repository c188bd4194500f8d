package com.dorsavia.soa.mail;

/**
 * kind of recipient, depending on the type. Can be useful if several mail addresses as string given.
 */
public enum RecipientType {
    /** Primary recipient */
    To,
    /** Carbon copy */
    Cc,
    /** Blind carbon copy */
    Bcc
}
