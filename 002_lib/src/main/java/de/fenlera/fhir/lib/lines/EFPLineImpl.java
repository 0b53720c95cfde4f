/*
 * Derives the EFP segment fields from FHIR nodes, one rule per field position. getEFP reads the
 * position from the mapped segment's order and passes the part's source XPaths, the node list and
 * the reader to the matching private rule, and each rule returns the finished field text. Rules
 * pass a read value through, pick the first non-empty source, compute an amount, or translate
 * codes into fixed key digits, as the group-code mapping for position 9 does through two lookup
 * helpers. No state is kept between calls.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.EDIFACTException;
import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;
import de.fenlera.fhir.lib.mapping.EFP09Paths;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class EFPLineImpl {

    /**
     * Only orders 2, 3, 4, 5, 8, 9, 10, 11, 12 and 15 have a rule; any other order means the
     * mapping configuration does not fit this class, and it fails with a RuntimeException instead
     * of emitting a field.
     */
    public static String getEFP(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        int order = segment.getOrder();
        String efpResult;
        switch (order) {
            case 2:
                efpResult = getEFP02(segmentPart, nodes, xpathReader);
                break;
            case 3:
                efpResult = getEFP03(segmentPart, nodes, xpathReader);
                break;
            case 4:
                efpResult = getEFP04(segmentPart, nodes, xpathReader);
                break;
            case 5:
                efpResult = getEFP05(segmentPart, nodes, xpathReader);
                break;
            case 8:
                efpResult = getEFP08(segmentPart, nodes, xpathReader);
                break;
            case 9:
                efpResult = getEFP09(segmentPart, nodes, xpathReader);
                break;
            case 10:
                efpResult = getEFP10(segmentPart, nodes, xpathReader);
                break;
            case 11:
                efpResult = getEFP11(segmentPart, nodes, xpathReader);
                break;
            case 12:
                efpResult = getEFP12(segmentPart, nodes, xpathReader);
                break;
            case 15:
                efpResult = getEFP15(segmentPart, nodes, xpathReader);
                break;
            default:
                throw new RuntimeException("Mapping passt nicht zur Implementierung");
        }
        return efpResult;
    }

    /**
     * Returns the first of source, source2 and source3 that reads non-empty. Later sources are
     * only read when the earlier ones are empty, and source3 is returned even when it is empty
     * too.
     */
    private static String getEFP02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if (!"".equals(value1)) {
            return value1;
        }
        String value2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
        if (!"".equals(value2)) {
            return value2;
        }
        return xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);
    }

    /**
     * An empty or "0" read becomes "1", so the field never carries zero: "0" gives "1", while "3"
     * stays "3".
     */
    private static String getEFP03(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {

        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("".equals(value1) || "0".equals(value1)) {
            return "1";
        } else {
            return value1;
        }
    }

    /**
     * Subtracts source2 and source3 from source and clamps the result at zero, so 5.00 minus 3.50
     * minus 2.00 gives -0.50, which is emitted as 0.00. Formatting rounds to two decimals and uses
     * the default locale's separator.
     */
    private static String getEFP04(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        Double source1Result = xpathReader.readDouble(segmentPart.getSource().getXpath(), nodes);
        Double source2Result = xpathReader.readDouble(segmentPart.getSource2().getXpath(), nodes);
        Double source3Result = xpathReader.readDouble(segmentPart.getSource3().getXpath(), nodes);
        Double result = source1Result;
        result -= source2Result;
        result -= source3Result;
        result = Math.max(0, result);
        return String.format("%.2f", result);
    }

    /**
     * Maps which source is present to a fixed code, checked in order: source gives "2", else
     * source2 gives "3", else source3 gives "1", else the field is empty. When several are filled,
     * the earliest one wins.
     */
    private static String getEFP05(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if (!"".equals(value1)) {
            return "2";
        }
        String value2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
        if (!"".equals(value2)) {
            return "3";
        }
        String value3 = xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);
        if (!"".equals(value3)) {
            return "1";
        }
        return "";
    }

    /**
     * Source2 acts as a gate: only when it reads "1" or "2" is source emitted, and then source is
     * mandatory, so an empty source throws EDIFACTException. For any other source2 value the field
     * stays empty and source is not read.
     */
    private static String getEFP08(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
        if ("1".equals(value2) || "2".equals(value2)) {
            String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
            if (!"".equals(value1)) {
                return value1;
            } else {
                throw new EDIFACTException("Segment darf nicht leer sein");
            }
        } else {
            return "";
        }
    }

    /**
     * An empty node list from source gives "0" before any key is read.
     */
    private static String getEFP09(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        List<Node> nodeList = xpathReader.getNodeList(segmentPart.getSource().getXpath(), nodes);
        if (nodeList.isEmpty()) {
            return "0";
        }

        // The five codes are read relative to the selected extension nodes, not the original input
        // nodes; gruppe6 is the Wunscharzneimittel code from the Markt extension.
        String gruppe1 = xpathReader.readString(EFP09Paths.GROUP_1_XPATH, nodeList);
        String gruppe2 = xpathReader.readString(EFP09Paths.GROUP_2_XPATH, nodeList);
        String gruppe3 = xpathReader.readString(EFP09Paths.GROUP_3_XPATH, nodeList);
        String gruppe4 = xpathReader.readString(EFP09Paths.GROUP_4_XPATH, nodeList);

        String gruppe6 = xpathReader.readString(EFP09Paths.GROUP_6_XPATH, nodeList);

        return getEFP09Map(gruppe1, gruppe2, gruppe3, gruppe4, gruppe6);

    }

    /**
     * A Wunscharzneimittel code of "1" overrides everything else and yields "7". Otherwise the
     * Markt key picks the table: "1" uses the PreisguenstigesFAM key as the second dimension, "2"
     * to "5" use the ImportFAM key, and any other Markt key, including empty, gives "0".
     */
    private static String getEFP09Map(String gruppe1, String gruppe2, String gruppe3, String gruppe4, String gruppe6) {
        if ("1".equals(gruppe6)) {
            return "7";
        }
        if ("1".equals(gruppe1)) {
            return handleFirstGroup1Mapping(gruppe1, gruppe2, gruppe3, gruppe6);
            //other groups, except 1
        } else if ("2".equals(gruppe1) || "3".equals(gruppe1) || "4".equals(gruppe1) || "5".equals(gruppe1)) {
            return handleDefaultGroup1Mapping(gruppe2, gruppe4, gruppe6);

        }

        return "0";

    }

    /**
     * Lookup keyed by the Rabattvertragserfuellung key (gruppe2) and the PreisguenstigesFAM key
     * (gruppe3); gruppe1 is always "1" here, as ensured by the caller. Every row requires an empty
     * gruppe6, and because "1" was handled earlier, any other non-empty gruppe6 ends in "0".
     * Gruppe2 "1" gives "1" whatever gruppe3 is. Example: gruppe2 "2" with gruppe3 "3" gives "6",
     * and an unlisted pair such as gruppe2 "5" gives "0".
     */
    private static String handleFirstGroup1Mapping(String gruppe1, String gruppe2, String gruppe3, String gruppe6) {
        //standbehandlung
        if ("1".equals(gruppe1) && "0".equals(gruppe2) && "1".equals(gruppe3) && "".equals(gruppe6)) {
            return "1";
        } else if ("1".equals(gruppe1) && "0".equals(gruppe2) && "2".equals(gruppe3) && "".equals(gruppe6)) {
            return "3";
        } else if ("1".equals(gruppe1) && "0".equals(gruppe2) && "3".equals(gruppe3) && "".equals(gruppe6)) {
            return "6";
        } else if ("1".equals(gruppe1) && "0".equals(gruppe2) && "4".equals(gruppe3) && "".equals(gruppe6)) {
            return "9";
        } else if ("1".equals(gruppe1) && "1".equals(gruppe2) && "".equals(gruppe6)) {
            return "1";
        } else if ("1".equals(gruppe1) && "2".equals(gruppe2) && "1".equals(gruppe3) && "".equals(gruppe6)) {
            return "2";
        } else if ("1".equals(gruppe1) && "2".equals(gruppe2) && "2".equals(gruppe3) && "".equals(gruppe6)) {
            return "4";
        } else if ("1".equals(gruppe1) && "2".equals(gruppe2) && "3".equals(gruppe3) && "".equals(gruppe6)) {
            return "6";
        } else if ("1".equals(gruppe1) && "2".equals(gruppe2) && "4".equals(gruppe3) && "".equals(gruppe6)) {
            return "9";
        } else if ("1".equals(gruppe1) && "3".equals(gruppe2) && "1".equals(gruppe3) && "".equals(gruppe6)) {
            return "5";
        } else if ("1".equals(gruppe1) && "3".equals(gruppe2) && "2".equals(gruppe3) && "".equals(gruppe6)) {
            return "6";
        } else if ("1".equals(gruppe1) && "3".equals(gruppe2) && "3".equals(gruppe3) && "".equals(gruppe6)) {
            return "6";
        } else if ("1".equals(gruppe1) && "3".equals(gruppe2) && "4".equals(gruppe3) && "".equals(gruppe6)) {
            return "6";
        } else if ("1".equals(gruppe1) && "4".equals(gruppe2) && "1".equals(gruppe3) && "".equals(gruppe6)) {
            return "8";
        } else if ("1".equals(gruppe1) && "4".equals(gruppe2) && "2".equals(gruppe3) && "".equals(gruppe6)) {
            return "9";
        } else if ("1".equals(gruppe1) && "4".equals(gruppe2) && "3".equals(gruppe3) && "".equals(gruppe6)) {
            return "9";
        } else if ("1".equals(gruppe1) && "4".equals(gruppe2) && "4".equals(gruppe3) && "".equals(gruppe6)) {
            return "9";
        }
        return "0";
    }

    /**
     * Same result table as for Markt key "1", but the second dimension is the ImportFAM key
     * (group4), and its value "5" maps like "1" in each row. Example: group2 "3" with group4 "5"
     * gives "5", and group2 "4" with group4 "2" gives "9". A group2 of "0" with an unmatched
     * group4 falls through the later checks and ends in "0", as does any non-empty group6.
     */
    private static String handleDefaultGroup1Mapping(String group2, String group4, String group6) {

        if ("0".equals(group2)) {
            //standbehandlung
            if ("1".equals(group4) && "".equals(group6)) {
                return "1";
            } else if ("2".equals(group4) && "".equals(group6)) {
                return "3";
            } else if ("3".equals(group4) && "".equals(group6)) {
                return "6";
            } else if ("4".equals(group4) && "".equals(group6)) {
                return "9";
            } else if ("5".equals(group4) && "".equals(group6)) {
                return "1";
            }
        }
        // Group2 "1" gives "1" regardless of group4.
        if ("1".equals(group2) && "".equals(group6)) {
            return "1";
        }
        if ("2".equals(group2)) {
            if ("1".equals(group4) && "".equals(group6)) {
                return "2";
            } else if ("2".equals(group4) && "".equals(group6)) {
                return "4";
            } else if ("3".equals(group4) && "".equals(group6)) {
                return "6";
            } else if ("4".equals(group4) && "".equals(group6)) {
                return "9";
            } else if ("5".equals(group4) && "".equals(group6)) {
                return "2";
            }
        }
        if ("3".equals(group2)) {
            if ("1".equals(group4) && "".equals(group6)) {
                return "5";
            } else if ("2".equals(group4) && "".equals(group6)) {
                return "6";
            } else if ("3".equals(group4) && "".equals(group6)) {
                return "6";
            } else if ("4".equals(group4) && "".equals(group6)) {
                return "6";
            } else if ("5".equals(group4) && "".equals(group6)) {
                return "5";
            }
        }
        if ("4".equals(group2)) {
            if ("1".equals(group4) && "".equals(group6)) {
                return "8";
            } else if ("2".equals(group4) && "".equals(group6)) {
                return "9";
            } else if ("3".equals(group4) && "".equals(group6)) {
                return "9";
            } else if ("4".equals(group4) && "".equals(group6)) {
                return "9";
            } else if ("5".equals(group4) && "".equals(group6)) {
                return "8";
            }
        }
        return "0";
    }

    /**
     * Passes the source value through; an empty read yields an empty field.
     */
    private static String getEFP12(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("".equals(value1)) {
            return "";
        }
        return value1;
    }

    /**
     * Same pass-through as position 12.
     */
    private static String getEFP11(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("".equals(value1)) {
            return "";
        }
        return value1;
    }

    /**
     * Only the exact string "true" gives "2"; "false", an empty value or a differently cased value
     * all give "1".
     */
    private static String getEFP10(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {

        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("true".equals(value1)) {
            return "2";
        }
        return "1";
    }

    /**
     * A source of "0" lets the source2 value through. Any other source value, including empty,
     * gives the fixed text "0,00", written with a comma whatever the locale.
     */
    private static String getEFP15(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("0".equals(value1)) {
            return xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
        }
        return "0,00";
    }

}
