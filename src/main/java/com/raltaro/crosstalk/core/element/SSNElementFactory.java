/*
 * Supplies configured processing elements through a lazily created shared instance. Each create
 * method gives the new element a random identifier from IdentifierUtility, then attaches its file.
 * Collectors take the file as a data source, while the generator gets its predecessor and the file
 * as a data sink. getBaseFactory returns the library's own ElementFactory for elements not built
 * here.
 */
package com.raltaro.crosstalk.core.element;

import com.raltaro.crosstalk.core.element.antsim.AntSimCollector;
import com.raltaro.crosstalk.core.element.ifsoc.excel.IFSOCExcelListCollector;
import com.raltaro.crosstalk.core.element.ifsoc.excel.IFSOCExcelListGenerator;
import com.raltaro.crosstalk.core.element.scad.ScadXmlExportCollector;

import java.io.File;

import org.crosstalk.core.element.ElementFactory;
import org.crosstalk.core.element.base.ProcessingElement;
import org.crosstalk.utility.common.IdentifierUtility;

public class SSNElementFactory {

    /**
     * Protected, as is the constructor, so a subclass may store its own instance here before the
     * first getInstance call, which then returns it.
     */
    protected static SSNElementFactory extendedFactory = null;

    
    protected SSNElementFactory() {}

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static SSNElementFactory getInstance() {
        if( extendedFactory == null ) {
            extendedFactory = new SSNElementFactory();
        }
        return extendedFactory;
    }

    public ElementFactory getBaseFactory() {
        return ElementFactory.getInstance();
    }

    
    // ============= Collectors =============

    public ScadXmlExportCollector createSCADXMLLayoutCollector( File scadFile ) {
        ScadXmlExportCollector collector = new ScadXmlExportCollector(IdentifierUtility.generateRandomIdentifier());
        collector.setDataSource(scadFile);
        return collector;
    }
    
    public IFSOCExcelListCollector createIFSOCExcelListCollector( File ifsocExcelFile ){
    	IFSOCExcelListCollector collector = new IFSOCExcelListCollector(IdentifierUtility.generateRandomIdentifier());
    	collector.setDataSource(ifsocExcelFile);
    	return collector;
    }
    
    
    // ================= Generators ==================
    public IFSOCExcelListGenerator createIFSOCExcelListGenerator(ProcessingElement predecessor, File ifsocExcelFile){
    	// The predecessor is added before the data sink is set; unlike the collectors, this
    	// element receives the file it writes to.
    	IFSOCExcelListGenerator generator = new IFSOCExcelListGenerator(IdentifierUtility.generateRandomIdentifier());
    	generator.addPredecessor(predecessor);
    	generator.setDataSink(ifsocExcelFile);
    	return generator;
    }
    
    
    // ============= Collectors =============
    public AntSimCollector createAntSimCollector( String simulationDataFilePath ) {
        // Converts the path to a File and delegates, so both overloads configure the collector
        // identically.
        return createAntSimCollector(new File(simulationDataFilePath));
    }

    public AntSimCollector createAntSimCollector( File simulationDataFile ) {
        AntSimCollector collector = new AntSimCollector(IdentifierUtility.generateRandomIdentifier());
        collector.setDataSource(simulationDataFile);
        return collector;
    }
    

}
