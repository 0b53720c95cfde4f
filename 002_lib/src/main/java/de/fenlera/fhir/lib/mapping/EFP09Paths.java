/*
 * Constant relative XPath strings, each selecting the code value attribute of a coding under a
 * nested extension picked by url.
 */
package de.fenlera.fhir.lib.mapping;

/**
 * XPaths auf die Codes der EFP09-Extensions.
 */
public class EFP09Paths {
    /**
     * These paths have no leading slash, so they resolve against whatever element node they are
     * evaluated from.
     */
    public static final String GROUP_1_XPATH = "extension[@url='Markt']/extension[@url='Schluessel']/valueCodeableConcept/coding/code/@value";
    public static final String GROUP_2_XPATH = "extension[@url='Rabattvertragserfuellung']/extension[@url='Schluessel']/valueCodeableConcept/coding/code/@value";
    public static final String GROUP_3_XPATH = "extension[@url='PreisguenstigesFAM']/extension[@url='Schluessel']/valueCodeableConcept/coding/code/@value";
    public static final String GROUP_4_XPATH = "extension[@url='ImportFAM']/extension[@url='Schluessel']/valueCodeableConcept/coding/code/@value";
    /**
     * Uses the same outer Markt extension as GROUP_1_XPATH but selects a different inner
     * extension.
     */
    public static final String GROUP_6_XPATH = "extension[@url='Markt']/extension[@url='Wunscharzneimittel']/valueCodeableConcept/coding/code/@value";
}
