/*
 * Converts a text export of type definitions and one data block into a nested XML file.
 * `readTypes` parses the source line by line into named `S7Type` objects with their `S7TypeField`
 * lists, and records the data block's name and type name. `writeDb` then writes one root element
 * named after the data block and expands every field whose type is itself a parsed type.
 * `transform` runs `readTypes` before `writeDb`, because writing needs `types` and `dbTypeName`.
 * The static helpers build a transformer and return its parsed type map.
 */
package com.raltaro.crosstalk.core.element.s7;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.crosstalk.utility.io.XmlChainWriter;
import org.crosstalk.utility.io.XmlPrettyPrintHandler;
import org.crosstalk.utility.java.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"Duplicates", "squid:S1192", "squid:S1171", "squid:S106"})
public class TiaDb2XmlTransformer {


    private static final Logger logger = LoggerFactory.getLogger(TiaDb2XmlTransformer.class);

    // The regex captures the field name in group 1, an optional "Array[...] of " prefix in group
    // 2, the type token up to ';' or a space in group 3, and the text after "//" in group 5. For
    // example, `Count {X := 'y'} : Int; // items` yields "Count", "Int" and "items".
    private static final String FIELD_REGEX = "(\\S+)\\s+\\{[^}]+}\\s+:\\s+(Array\\[[^]]+] of )?([^; ]+)[^//]*(//\\s*(.*))?";

    private final File srcFile;
    private final File destFile;

    private String dbName;
    private String dbTypeName;
    // Sorted map from type name to parsed type; it stays null until `readTypes` runs.
    private Map<String, S7Type> types;

    public TiaDb2XmlTransformer(File srcFile, File destFile) {
        this.srcFile = srcFile;
        this.destFile = destFile;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbTypeName() {
        return dbTypeName;
    }

    public Map<String, S7Type> getTypes() {
        return types;
    }

    public static Map<String, S7Type> transform(File srcFile) throws Exception {
        // Every ".db" in the name is replaced, so "A.db" becomes "A.xml". A name without ".db"
        // stays unchanged and is rejected rather than overwriting the source.
        String destFileName = srcFile.getName().replace(".db", ".xml");
        if (destFileName.equals(srcFile.getName())) {
            throw new IllegalArgumentException("Could not transform file name [" + srcFile.getName() + "].");
        }
        return transform(srcFile, new File(srcFile.getParentFile(), destFileName));
    }

    public static Map<String, S7Type> transform(File srcFile, File destFile) throws Exception {
        TiaDb2XmlTransformer transformer = new TiaDb2XmlTransformer(srcFile, destFile);
        transformer.transform();
        return transformer.getTypes();
    }

    public void transform() throws IOException, XMLStreamException, FactoryConfigurationError {
        long startTime = System.currentTimeMillis();
        logger.info("Transforming [{}] to [{}]...", srcFile, destFile);
        readTypes();
        writeDb();
        long duration = System.currentTimeMillis() - startTime;
        logger.info("...completed transformation with [{}] types in [{}] ms.", types.size(), duration);
    }

    public void readTypes() throws IOException {
        logger.info("...reading types from [{}]...", srcFile);
        types = new TreeMap<>();
        S7Type type = null;
        S7TypeField field = null;
        // A single matcher is reused for each line via `reset` instead of being compiled per line.
        Matcher fieldMatcher = Pattern.compile(FIELD_REGEX).matcher("");
        int lineNr = 0;
        String line = null;
        try (BufferedReader br = new BufferedReader(new FileReader(srcFile))) {
            while ((line = br.readLine()) != null) {
                lineNr++;
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Echoes every non-empty line with its running line number to standard output.
                System.out.println(lineNr + ":\t" + line);
                if (line.startsWith("TYPE ")) {
                    // `substring(6)` drops the five characters of "TYPE " plus the opening quote,
                    // and the remaining quotes are then stripped, so `TYPE "Motor"` becomes
                    // "Motor".
                    type = new S7Type(line.substring(6).replace("\"", ""));
                    types.put(type.getName(), type);
                } else if (line.equals("END_TYPE")) {
                    type = null;
                } else if (line.startsWith("VERSION : ")) {
                    //ignored
                } else if (line.equals("STRUCT")) {
                    //ignored
                } else if (line.equals("END_STRUCT;")) {
                    // Ends the open struct field, so the next parsed fields go to the enclosing
                    // type again.
                    field = null;
                } else if (line.startsWith("DATA_BLOCK ")) {
                    // `substring(11)` removes the "DATA_BLOCK " prefix before the quotes are
                    // stripped.
                    dbName = line.substring(11).replace("\"", "");
                    //the DB type name is on the fourth line after the header, followed by four more skipped lines
                    br.readLine();
                    br.readLine();
                    br.readLine();
                    dbTypeName = br.readLine().trim().replace("\"", "");
                    br.readLine();
                    br.readLine();
                    br.readLine();
                    br.readLine();
                    lineNr += 7;
                } else if (fieldMatcher.reset(line).matches()) {
                    String fieldName = fieldMatcher.group(1).replace("\"", "");
                    String fieldType = fieldMatcher.group(3).replace("\"", "");
                    String fieldArray = fieldMatcher.group(2);
                    if (fieldArray != null) {
                        fieldArray = fieldArray.replace("\"", "").replace(" of ", "");
                    }
                    String fieldComment = fieldMatcher.group(5);
                    S7TypeField parsedField = new S7TypeField(fieldName, fieldType, fieldArray, fieldComment);
                    // Only one level of struct nesting is tracked. A top-level field of type
                    // "Struct" becomes the current container until "END_STRUCT;", and every field
                    // parsed in between, including a nested Struct, is added to it.
                    if (field != null) {
                        field.addField(parsedField);
                    } else {
                        if (Objects.equals(fieldType, "Struct")) {
                            type.addField(parsedField);
                            field = parsedField;
                        } else {
                            type.addField(parsedField);
                        }
                    }
                } else {
                    logger.warn("Unrecognized line [{}:{}].", lineNr, line);
                }
            }
        } catch (Throwable t) {
            logger.error("Failed to handle line [{}:{}].", lineNr, line, t);
            //Rethrowing the exception itself
            if (t instanceof IOException) {
                throw (IOException) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }

    public void writeDb() throws IOException, XMLStreamException, FactoryConfigurationError {
        logger.info("...writing DB to [{}]...", destFile);
        // Uses the absolute path so that a bare relative file name still has a parent directory to
        // create.
        destFile.getAbsoluteFile().getParentFile().mkdirs();
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
            XMLStreamWriter baseWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(bos, "UTF-8");
            XmlChainWriter writer = new XmlChainWriter(XmlPrettyPrintHandler.createProxy(baseWriter, "  ", true));
            writer.startDocument("UTF-8", "1.0");

            // The root element is named after the data block and typed by looking up `dbTypeName`
            // in the parsed types; null array and comment values leave those attributes out.
            write(writer, getDbName(), types.get(getDbTypeName()), null, null);

            writer.endDocument();
            writer.flush();
            writer.close();
        }
    }


    // Writes one element with a `type` attribute and optional `array` and `comment` attributes,
    // then writes each field in parse order and closes the element.
    private void write(XmlChainWriter writer, String name, S7Type type, String array, String comment) throws XMLStreamException {
        writer.startElement(name);
        writer.attribute("type", type.getName());

        if (!StringUtility.isNullOrEmpty(array)) {
            writer.attribute("array", array);
        }
        if (!StringUtility.isNullOrEmpty(comment)) {
            writer.attribute("comment", comment);
        }

        for (S7TypeField field : type.getFields()) {
            write(writer, field);
        }

        writer.endElement();
    }

    private void write(XmlChainWriter writer, S7TypeField field) throws XMLStreamException {
        // A field whose type is a parsed type is expanded recursively through that type's fields.
        // For example, field "m" of parsed type "Motor" becomes `<m type="Motor">` containing
        // Motor's fields.
        if (types.containsKey(field.getType())) {
            write(writer, field.getName(), types.get(field.getType()), field.getArray(), field.getComment());
        } else {
            // A field without subfields is written as an empty element that needs no closing call;
            // only the started element is closed after its subfields.
            if (field.hasFields()) {
                writer.startElement(field.getName());
            } else {
                writer.emptyElement(field.getName());
            }

            writer.attribute("type", field.getType());

            if (field.isArray()) {
                writer.attribute("array", field.getArray());
            }
            if (field.hasComment()) {
                writer.attribute("comment", field.getComment());
            }

            if (field.hasFields()) {
                for (S7TypeField subfield : field.getFields()) {
                    write(writer, subfield);
                }
                writer.endElement();
            }
        }
    }


    // A named type definition holding its top-level fields in the order they were parsed.
    public static class S7Type {
        private final String name;
        private final List<S7TypeField> fields;

        public S7Type(String name) {
            this.fields = new ArrayList<>();
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean hasFields() {
            return !fields.isEmpty();
        }

        public void addField(S7TypeField field) {
            this.fields.add(field);
        }

        public S7TypeField getField(int index) {
            return this.fields.get(index);
        }

        public List<S7TypeField> getFields() {
            return fields;
        }

        @Override
        public String toString() {
            return name + " (fields=" + fields.size() + ")";
        }
    }

    // One parsed field. The array holds the bounds text, for example "Array[0..9]" once " of " and
    // the quotes are removed, and is null for scalars. The comment is null when the line has none,
    // and subfields exist only for a top-level Struct.
    public static class S7TypeField {
        private final String name;
        private final String type;

        private final String array;
        private final String comment;
        private final List<S7TypeField> fields;

        public S7TypeField(String name, String type, String array, String comment) {
            this.fields = new ArrayList<>();
            this.name = name;
            this.type = type;
            this.array = array;
            this.comment = comment;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /**
         * True only when an array text was captured and it is not empty.
         */
        public boolean isArray() {
            return !StringUtility.isNullOrEmpty(array);
        }

        public String getArray() {
            return array;
        }

        public boolean hasComment() {
            return !StringUtility.isNullOrEmpty(comment);
        }

        public String getComment() {
            return comment;
        }

        public boolean hasFields() {
            return !fields.isEmpty();
        }

        public void addField(S7TypeField field) {
            this.fields.add(field);
        }

        public S7TypeField getField(int index) {
            return this.fields.get(index);
        }

        public List<S7TypeField> getFields() {
            return fields;
        }

        @Override
        public String toString() {
            return name + "[" + type + "] (fields=" + fields.size() + ") // " + comment;
        }
    }

    // Runs the one-argument `transform` on a single fixed source path, writing the XML next to it.
    public static void main(String[] args) throws Exception {
        transform(new File("C:\\SVN\\RequirementAnalysisAndDesign\\ClientServer\\Plugins\\SCADA\\System-Definitions\\Flexishuttle\\gathered\\AAC\\AAC_HMI_Visu_DB_2020-06-05.db"));
    }
}
