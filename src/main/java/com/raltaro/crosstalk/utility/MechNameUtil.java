/*
 * Splits mechanical names with a single regex into a system name, system number, panel number,
 * type text and a trailing three-digit number, and copies these onto an XTdeMFP. Each parse method
 * builds a fresh matcher and passes it to the matching extract method. An extract method returns
 * its group, or logs and returns a fallback (-1, "" or "?99") when the name does not match.
 * applyMechanicalName shares one matcher across all the extract methods.
 */
package com.raltaro.crosstalk.utility;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.crosstalk.utility.java.reflection.BlackScryUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MechNameUtil {

	// ---------------------------------------
	//                Constants
	// ---------------------------------------

	/* Logging */
	private static final Logger logger = LoggerFactory.getLogger(MechNameUtil.class);

	/**
	 * Used with String.matches, which must match the whole name. "C0100" is a valid panel name,
	 * but "C0100KF" is not.
	 */
	public static final String REGEX_PANEL       = "([A-Z]+(\\d{2,3}))(\\d{2})";
	/**
	 * The \d{2,3} group backtracks to leave two digits for the panel group. "C0100KF_ANT_3P435"
	 * yields system "C01", system number 01, panel 00, type "KF_ANT_3P" and unit 435. The greedy
	 * (.*) leaves only the last three digits for the final group.
	 */
	public static final String REGEX_MECHNAME    = "([A-Z]+(\\d{2,3}))(\\d{2})(.*)(\\d{3})";

	// ---------------------------------------
	//                 Main
	// ---------------------------------------

	public static void main(String[] args) {
		// The main method prints whether this sample name matches, every group, and the parsed
		// unit number 435.
		String name = "C0100KF_ANT_3P435";

		Matcher matcher = PATTERN_MECHNAME.matcher(name);

		System.out.println(matcher.matches());

		for (int i=0; i<=matcher.groupCount(); i++) {
			System.out.println(i + (":" + matcher.group(i)));
		}

		System.out.println(parseUnitNumber(name));
	}

	/**
	 * The compiled Pattern is shared. Each call gets its own Matcher, so no matcher state passes
	 * between calls.
	 */
	public static final Pattern PATTERN_MECHNAME  = Pattern.compile(REGEX_MECHNAME);

	public static final int REGEX_SYSTEM_NAME_GROUP     = 1;
	public static final int REGEX_SYSTEM_NR_GROUP       = 2;
	public static final int REGEX_PANEL_NR_GROUP        = 3;
	public static final int REGEX_TYPE_GROUP            = 4;
	public static final int REGEX_UNIT_NR_GROUP         = 5;
	/**
	 * This is the same group as the unit number. Both values read the trailing three digits, and
	 * applyMechanicalName chooses which field receives them.
	 */
	public static final int REGEX_FUNCTIONAL_POINT_NR_GROUP = 5;

	// ---------------------------------------
	//       Regex Parsing Utilities
	// ---------------------------------------

	public static boolean isValidPanelName(String mechName) {
		return (mechName.matches(REGEX_PANEL));
	}

	public static boolean isValidConveyorName(String mechName) {
		return (matchMechanicalName(mechName).matches());
	}

	public static Matcher matchMechanicalName(String mechName) {
		return PATTERN_MECHNAME.matcher(mechName);
	}

	public static String parseSystemName(String mechName) {
		Matcher matcher = matchMechanicalName(mechName);

		if (matcher.matches()) {
			return matcher.group(REGEX_SYSTEM_NAME_GROUP);
		}

		logger.warn("Could not parse system name from [{}].", mechName);
		
		// This fallback cannot come from the regex, because the system-name group always starts
		// with letters.
		return "?99";
	}

	// ---------------------------------------
	//           System Number Parsing
	// ---------------------------------------

	public static int parseSystemNumber(String mechName) {
		return extractSystemNumber(matchMechanicalName(mechName));
	}

	public static int extractSystemNumber(Matcher mechNameMatcher) {
		// matches() resets the matcher and matches again, so several extract methods can be called
		// on one matcher.
		if (mechNameMatcher.matches()) {
			// The group holds two or three digits, so parseInt cannot overflow, and leading zeros
			// drop out: "01" gives 1.
			return Integer.parseInt(mechNameMatcher.group(REGEX_SYSTEM_NR_GROUP));
		}

		// The text of the log message is read from the Matcher's field named "text", because
		// Matcher exposes no getter for its input.
		String matchingText = (String) BlackScryUtility.getFieldValue(mechNameMatcher, "text");

		logger.warn("Unable to find systemNumber in [{}].  Returning SystemNumber [-1].", matchingText);

		return -1;
	}

	// ---------------------------------------
	//           Panel Number Parsing
	// ---------------------------------------

	public static int parsePanelNumber(String mechName) {
		return extractPanelNumber(matchMechanicalName(mechName));
	}

	public static int extractPanelNumber(Matcher mechNameMatcher) {
		if (mechNameMatcher.matches()) {
			return Integer.parseInt(mechNameMatcher.group(REGEX_PANEL_NR_GROUP));
		}

		String matchingText = (String) BlackScryUtility.getFieldValue(mechNameMatcher, "text");

		logger.warn("Unable to find panelNumber in [{}].  Returning PanelNumber [-1].", matchingText);

		return -1;
	}

	// ---------------------------------------
	//         Conveyor Type Parsing
	// ---------------------------------------

	public static String parseConveyorType(String mechName) {
		return extractConveyorType(matchMechanicalName(mechName));
	}

	public static String extractConveyorType(Matcher mechNameMatcher) {
		if (mechNameMatcher.matches()) {
			// Everything between the panel digits and the final three digits becomes the type, and
			// it may be empty.
			return mechNameMatcher.group(REGEX_TYPE_GROUP);
		}

		String matchingText = (String) BlackScryUtility.getFieldValue(mechNameMatcher, "text");

		logger.warn("Unable to match mechanical name [{}].  Returning ConveyorType [\"\"].", matchingText);

		return "";
	}

	// ---------------------------------------
	//           Unit Number Parsing
	// ---------------------------------------

	public static int parseUnitNumber(String mechName) {
		return extractUnitNumber(matchMechanicalName(mechName));
	}

	public static int extractUnitNumber(Matcher mechNameMatcher) {
		if (mechNameMatcher.matches()) {
			// Exactly three digits, so the result is between 0 and 999.
			return Integer.parseInt(mechNameMatcher.group(REGEX_UNIT_NR_GROUP));
		}

		String matchingText = (String) BlackScryUtility.getFieldValue(mechNameMatcher, "text");

		logger.warn("Unable to match unit [{}].  Returning UnitNumber [-1].", matchingText);

		return -1;
	}

	// ---------------------------------------
	//      Functional Point Number Parsing
	// ---------------------------------------

	public static int parseFunctionalPointNumber(String mechName) {
		return extractFunctionalPointNumber(matchMechanicalName(mechName));
	}

	public static int extractFunctionalPointNumber(Matcher mechNameMatcher) {
		if (mechNameMatcher.matches()) {
			// Reads group 5, the same three digits used for the unit number.
			return Integer.parseInt(mechNameMatcher.group(REGEX_FUNCTIONAL_POINT_NR_GROUP));
		}

		String matchingText = (String) BlackScryUtility.getFieldValue(mechNameMatcher, "text");

		logger.warn("Unable to match functional point number [{}].  Returning FunctionalPointNumber [-1].", matchingText);

		return -1;
	}

	// ---------------------------------------
	//   Mechanical Name Parsing/Application
	// ---------------------------------------

	public static void applyMechanicalName(boolean isPalletPoint, String mechanicalName, XTdeMFP mfpEntity) {
		/* Extract Conveyor Properties */
		Matcher mechNameMatcher = matchMechanicalName(mechanicalName);
		
		// A name that does not match leaves the entity unchanged and logs nothing.
		if (mechNameMatcher.matches()) {
			mfpEntity.setMechanicalName(mechanicalName)
			         .setSystemNumber(MechNameUtil.extractSystemNumber(mechNameMatcher))
			         .setPanelNumber(MechNameUtil.extractPanelNumber(mechNameMatcher))
			         .setConveyorType(MechNameUtil.extractConveyorType(mechNameMatcher));
			
			// Pallet points store the trailing digits as their unit number. Every other point
			// stores them as its functional point number.
			if (isPalletPoint) {
				mfpEntity.setUnitNumber(MechNameUtil.extractUnitNumber(mechNameMatcher));
			} else {
				mfpEntity.setFunctionalPointNumber(MechNameUtil.extractFunctionalPointNumber(mechNameMatcher));
			}
		}
	}
}
