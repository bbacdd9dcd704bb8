/*
 * Builds an XML station configuration for routing from the context's entities. `generate` keeps
 * entities of type "Typical" that have `mfp:routingRelevant` set, sorts them, and writes them to
 * the data-sink file. The file holds a `stations` root with an empty `globals`/`plugins` block
 * followed by one `station` element per entity. Each station goes either to `writePeemStation` or
 * to `writeSsiStation`, and both fill a `targetConf` from a comma-separated target attribute. Any
 * failure is logged and rethrown as `XTProcessingException`, and the finished file can optionally
 * be opened on the desktop.
 */
package com.raltaro.crosstalk.core.element.peem;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.base.config.CTXConfig;
import org.crosstalk.core.element.base.config.CTXConfigType;
import org.crosstalk.core.element.generator.AbstractFileGenerator;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.io.XmlChainWriter;
import org.crosstalk.utility.io.XmlPrettyPrintHandler;
import org.crosstalk.utility.logging.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"squid:S1192"})
public class PeemMfsConfigGenerator extends AbstractFileGenerator {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(PeemMfsConfigGenerator.class);

    public static final String TYPE = "Generator-PeemMFS";

    // Extended config flag; when true, `generate` asks the desktop to open the written file once
    // the writers are closed.
    @CTXConfig(type = CTXConfigType.EXTENDED, group = "b-Config", position = 1)
    private boolean openFileOnComplete;

    // Creates the generator with a freshly generated random identifier as its id.
    public PeemMfsConfigGenerator() {
        this(IdentifierUtility.generateRandomIdentifier());
    }

    public PeemMfsConfigGenerator(String id) {
        super(id, TYPE);
    }

    @Override
    public void generate() throws XTProcessingException {
        // The data sink must resolve to a `File`; any existing file there is deleted before it is
        // written again.
        File destFile = getDataSinkAs(File.class);
        logger.info("Generating Peem MFS configuration [{}]...", destFile);
        if (destFile.exists()) {
            destFile.delete();
        }
        try {
            List<XTdeMFP> routingRelevantStations = context.getAll().stream() //
                    .filter(e -> e.isType("Typical")) //
                    .filter(e -> e.getBoolean("mfp:routingRelevant", false)) //
                    .map(e -> e.as(XTdeMFP.class)) //
                    // A station sorts by its MFS names, or by its entity name when it has none.
                    .sorted(Comparator.comparing(e -> e.hasMfsNames() ? e.getMfsNames() : e.getName())) //
                    .collect(Collectors.toList());
            logger.info("..found [{}] routing relevant stations...", routingRelevantStations.size());

            // Declared outside the try-with-resources so the finally block can close the XML
            // stream writer, even when writing fails after it was created.
            XMLStreamWriter baseWriter = null;
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
                baseWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(bos, "UTF-8");
                XmlChainWriter writer = new XmlChainWriter(XmlPrettyPrintHandler.createProxy(baseWriter, "  ", true));
                writer.startDocument("UTF-8", "1.0");
                writer.startElement("stations");

                //empty global plugins section
                writer.startElement("globals")
                      .startElement("plugins")
                      .endElement()
                      .endElement();

                // Stations with either `mfp:mfsNames` or `mfp:routingPeemTargets` get the peem
                // layout; every other station gets the SSI layout with its fixed plugins.
                for (XTdeMFP routingRelevantStation : routingRelevantStations) {
                    if (routingRelevantStation.hasAny("mfp:mfsNames", "mfp:routingPeemTargets")) {
                        writePeemStation(writer, routingRelevantStation);
                    } else {
                        writeSsiStation(writer, routingRelevantStation);
                    }
                }

                // Closes the `stations` root; the flush pushes buffered XML into the stream before
                // the stream is closed.
                writer.endElement();
                writer.endDocument();
                writer.flush();
            } finally {
                if (baseWriter != null) {
                    baseWriter.close();
                }
            }
            // A failure to open the file, such as `Desktop.getDesktop` throwing in a headless
            // environment, is only logged as a warning, so the generated file still counts as a
            // success.
            if (openFileOnComplete) {
                try {
                    Desktop.getDesktop().open(destFile);
                } catch (Throwable t) {
                    logger.warn("Failed to open destination file [{}]. [{}]", destFile, LogUtil.shorten(t));
                }
            }
        } catch (Throwable t) {
            logger.error("Failed to generate Peem MFS config.", t);
            throw new XTProcessingException("Failed to generate Peem MFS config.", t);
        }
    }

    // Writes one peem `station` named by `mfp:mfsNames`, or by the entity name when that is
    // absent. It is followed by fixed handler and statistics elements and one `target` per
    // configured peem target; the station's `NodeName` parameter repeats that name.
    private void writePeemStation(XmlChainWriter writer, XTEntity station) throws XMLStreamException {
        String name = station.getString("mfp:mfsNames", station.getName());
        writer.startElement("station") //
              .attribute("name", name);
        writer.startElement("plugins") //
              .endElement();
        writer.startElement("regHandler") //
              .endElement();
        writer.emptyElement("NoNodeHandler");
        writer.emptyElement("boxhash") //
              .attribute("name", "") //
              .attribute("className", "peem.steuer.V2.plugin.imp.PluginDefaultBoxHash");

        // The `parameter` child is an empty element, so the single `endElement` at the end of the
        // chain closes `statistics`.
        writer.startElement("statistics") //
              .attribute("name", "") //
              .attribute("className", "peem.steuer.V2.plugin.imp.DefaultStatisticsTracker") //
              .emptyElement("parameter") //
              .attribute("name", "NodeName") //
              .attribute("value", name) //
              .endElement();
        writer.startElement("targetConf");

        //add target values
        String[] targetsSplit = new String[0];
        if (station.has("mfp:routingPeemTargets")) {
            targetsSplit = station.getString("mfp:routingPeemTargets").split(",");
        }
        // Only an absent attribute, or one made of commas only, gives zero entries, because
        // `split` drops trailing empty strings (for example, "," splits to nothing). In that case
        // one empty target is written.
        if (targetsSplit.length == 0) {
            logger.warn("No/empty peem targets found for [{}]. Using default empty target.", name);
            targetsSplit = new String[]{""};
        }
        for (String target : targetsSplit) {
            // Text up to the first '-' is dropped only when the '-' is not the first character.
            // For example, "A-12" becomes "12" and then "T12", "-5" becomes "T-5", and an empty
            // target becomes "T".
            int index = target.indexOf('-');
            if (index > 0) {
                target = target.substring(index + 1);
            }
            target = "T" + target;
            writer.startElement("target") //
                  .attribute("name", target) //
                  .attribute("default", "n") //
                  .attribute("prio", "1");
            writer.startElement("regHandler").endElement();
            writer.startElement("respHandler").endElement();
            writer.emptyElement("announce").attribute("names", "");
            writer.startElement("ifCondition").attribute("names", "") //
                  .startElement("plugins").endElement() //
                  .endElement();
            // Combines the station name with the prefixed target; for station "S1" and target
            // "T12" this gives "{ausstgerade,S1,1}{ausstgerade,S1:T12,1}".
            String statsAusst = "{ausstgerade," + name + ",1}{ausstgerade," + name + ":" + target + ",1}";
            writer.startElement("statistics") //
                  .attribute("name", "DefaultStatisticsTracker") //
                  .attribute("className", "peem.steuer.v2.plugin.imp.DefaultStatisticsTracker") //
                  .emptyElement("parameter") //
                  .attribute("name", "NodeName") //
                  .attribute("value", "") //
                  .emptyElement("parameter") //
                  .attribute("name", "StatsAusst") //
                  .attribute("value", statsAusst) //
                  .endElement();
            // Closes the current `target`; the two calls after the loop close `targetConf` and
            // then `station`.
            writer.endElement();
        }
        writer.endElement();
        writer.endElement();
    }

    // Writes one SSI `station` that declares two plugins by name, `PluginStationAnn` and
    // `PluginStationResp`. Each target's handlers point to those plugins through `pluginRef`.
    // Targets come from `mfp:routingSsiTargets`, and a fixed target is appended after them.
    private void writeSsiStation(XmlChainWriter writer, XTEntity station) throws XMLStreamException {
        String name = station.getString("mfp:mfsNames", station.getName());
        writer.startElement("station") //
              .attribute("name", name);
        writer.startElement("plugins") //
              .emptyElement("plugin") //
              .attribute("name", "PluginStationAnn") //
              .attribute("class", "com.wamas.mfs.core.paco.core.steuer.v2.plugin.imp.PluginStationAnn") //
              .emptyElement("plugin") //
              .attribute("name", "PluginStationResp") //
              .attribute("class", "com.wamas.mfs.core.paco.core.steuer.v2.plugin.imp.PluginStationResp") //
              .endElement();
        writer.startElement("regHandler").endElement();
        writer.startElement("respHandler").endElement();
        writer.startElement("targetConf");

        //add target values
        String[] targetsSplit = new String[0];
        if (station.has("mfp:routingSsiTargets")) {
            targetsSplit = station.getString("mfp:routingSsiTargets").split(",");
        }
        if (targetsSplit.length == 0) {
            logger.warn("No/empty SSI targets found for [{}]. Using default empty target.", name);
            targetsSplit = new String[]{""};
        }
        for (String target : targetsSplit) {
            // Same prefix stripping as for peem targets, but the name gets no "T" prefix, so "A-7"
            // is written as "7".
            int index = target.indexOf('-');
            if (index > 0) {
                target = target.substring(index + 1);
            }
            writer.startElement("target") //
                  .attribute("name", target) //
                  .attribute("default", "n") //
                  .attribute("prio", "1");
            writer.startElement("regHandler").emptyElement("pluginRef").attribute("name", "PluginStationAnn").endElement();
            writer.startElement("respHandler").emptyElement("pluginRef").attribute("name", "PluginStationResp").endElement();
            writer.emptyElement("announce").attribute("names", "");
            writer.startElement("ifCondition").attribute("names", "") //
                  .startElement("plugins").endElement() //
                  .endElement();
            writer.endElement();
        }

        //add fixed target 211 with lower priority
        writer.startElement("target") //
              .attribute("name", "211") //
              .attribute("default", "n") //
              .attribute("prio", "9");
        writer.startElement("regHandler").endElement();
        writer.startElement("respHandler").emptyElement("pluginRef").attribute("name", "PluginStationResp").endElement();
        writer.emptyElement("announce").attribute("names", "");
        writer.startElement("ifCondition").attribute("names", "") //
              .startElement("plugins").endElement() //
              .endElement();
        writer.endElement();

        // Closes `targetConf` and then `station`, matching the two elements still open.
        writer.endElement();
        writer.endElement();
    }
}
