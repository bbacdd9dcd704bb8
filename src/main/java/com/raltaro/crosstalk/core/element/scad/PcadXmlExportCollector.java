package com.raltaro.crosstalk.core.element.scad;

import com.raltaro.crosstalk.core.element.scad.handlers.PcadXmlHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.base.config.CTXConfig;
import org.crosstalk.core.element.base.config.CTXConfigType;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.io.XmlNamespaceFilter;
import org.crosstalk.utility.java.StringUtility;
import org.crosstalk.utility.logging.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Collects entities from one PCAD XML export file, or from every matching file in a data-source
 * directory, into the context. It can validate against a schema, restrict by levels and name, and
 * negates every Y position at the end.
 */
public class PcadXmlExportCollector extends AbstractFileCollector
{
  // class serial ID
  private static final long serialVersionUID = 1L;
  

  /**
   * The net protocol.
   */
  public enum NetProtocol
  {
    AUTO,
    SDXP,
    S7,
    PCX;
  }
  
  // class logger
  private static final Logger logger =
    LoggerFactory.getLogger(PcadXmlExportCollector.class);

  
  
  /**
   * The collector type identifier.
   */
  public static final String TYPE = "Collector-PcadXmlExport";
  
  
  
  /**
   * The Net Protocol.
   */
  @CTXConfig (
    type = CTXConfigType.EXTENDED,
    group = "a-Config",
    position = 1
  )
  private NetProtocol protocol = NetProtocol.AUTO;
  
  
  
  /**
   * The list of levels of interest.
   */
  @CTXConfig (
    type = CTXConfigType.EXTENDED,
    group = "a-Config",
    position = 2
  )
  private String levels;
  
  
  
  /**
   * The parser validation flag.
   */
  @CTXConfig (
    type = CTXConfigType.EXTENDED,
    group = "a-XML Parsing",
    position = 1
  )
  private boolean validate = true;
  
  
  
  /**
   * The Shift Y.
   */
  private double shiftY = 0d;
  
  

  /**
   * The list of ignored entities.
   */
  private List<XTEntity> ignoredEntities = new ArrayList<>();



  /**
   * The name filter for entity name filtering
   */
  private String nameFilter;
  
  

  /**
   * Constructs a new instance with a random identifier.
   */
  public PcadXmlExportCollector()
  {
    this(IdentifierUtility.generateRandomIdentifier());
  }
  


  /**
   * Constructs a new instance with the specified identifier.
   * 
   * @param id the instance identifier
   */
  public PcadXmlExportCollector(String id)
  {
    this(id, TYPE);
  }
  
  

  /**
   * Constructs a new instance with the specified identifier and type.
   * 
   * @param id the instance identifier
   * @param type the instance type
   */
  public PcadXmlExportCollector(String id, String type)
  {
    super(id, type);
  }
  


  /**
   * Getter for the Protocol.
   * 
   * @return the protocol
   */
  public NetProtocol getProtocol()
  {
    return protocol;
  }
  


  /**
   * Sets the Protocol.
   * 
   * @param protocol the protocol
   * 
   * @return the reference to this collector
   */
  public PcadXmlExportCollector setProtocol( NetProtocol protocol )
  {
    this.protocol = protocol;
    return this;
  }
  



  /**
   * Decides whether there are levels.
   * @return <tt>true</tt> if there are levels
   */
  public boolean hasLevels()
  {
    // Levels that are only whitespace count as none, so getLevelsArray returns null instead of
    // failing to parse.
    return ( levels != null && !levels.trim().isEmpty() );
  }
  



  /**
   * Getter for the Levels.
   * 
   * @return the levels property
   */
  public String getLevels()
  {
    return levels;
  }
  


  /**
   * Sets the Levels.
   * 
   * @param levels the levels property
   */
  public void setLevels( String levels )
  {
    this.levels = levels;
  }
  
  
  
  
  /**
   * Getter for the levels array.
   * 
   * @return the levels array, or <tt>null</tt> if there are no levels
   */
  public int[] getLevelsArray()
  {
    if ( !hasLevels() )
    {
      return null;
    } 
    
    // For example "3, 5,7" gives {3, 5, 7}. Each entry is trimmed first, and any entry that is not
    // an integer throws NumberFormatException. That includes the empty entry in "3,,5".
    return
      Stream.of( levels.trim().split( "," ) )
            .mapToInt( strSplit -> Integer.parseInt( strSplit.trim() ) )
            .toArray();
  }
  
  
  
  

  /**
   * Getter for the validate.
   * @return the validate flag
   */
  public boolean isValidate()
  {
    return validate;
  }

  
  
  

  /**
   * Setter for the validate.
   * @param validate the new validate
   */
  public void setValidate( boolean validate )
  {
    this.validate = validate;
  }
  
  
  

  /**
   * Decides whether there is a name filter.
   * 
   * @return <tt>true</tt> if there is a name filter
   */
  public boolean hasNameFilter()
  {
    return !StringUtility.isNullOrEmpty( nameFilter );
  }
  
  

  /**
   * Setter for the name filter.
   * @param nameFilter the name filter value to update
   */
  public void setNameFilter( String nameFilter )
  {
    this.nameFilter = nameFilter;
  }
  
  
  
  
  /**
   * Getter for the data source as a list of XML files.
   * 
   * @return the data source as a list of files.
   */
  protected List<File> getDataSourceAsXMLFiles()
  {
    List<File> xmlFiles = new ArrayList<>();
    
    File dataSource = getDataSourceAs( File.class );
    
    // A plain data-source file is used whatever its suffix. A directory adds only the regular
    // files directly inside it whose names end in lowercase ".xml", so subdirectories are not
    // searched.
    if ( dataSource.isFile() )
    {
      xmlFiles.add( dataSource );
    }
    else
    {
      for ( File xmlFile :
        dataSource.listFiles( ( file ) ->
          file.isFile() && file.getName().endsWith( ".xml" ) ) )
      {
        xmlFiles.add( xmlFile );
      }
    }
    
    return xmlFiles;
  }

  

  /**
   * Getter for the shiftY.
   * 
   * @return the shiftY
   */
  public double getShiftY()
  {
    return shiftY;
  }
  





  /**
   * Getter for the ignored entities.
   * 
   * @return the ignored entities
   */
  public List<XTEntity> getIgnoredEntities()
  {
    return ignoredEntities;
  }
  
  
  

  /**
   * {@inheritDoc}
   * 
   * @see org.crosstalk.core.element.collector.AbstractFileCollector#
   *                                                               collect()
   */
  @Override
  public void collect() throws XTProcessingException
  {
    logger.info( "Collecting entities from PCAD XML export [{}]...", 
      dataSource );
    
    // get the xml files based on the data source
    List<File> xmlFiles = getDataSourceAsXMLFiles();
    
    // validate, if enabled
    if ( validate )
    {
      // Every file is validated before any file is parsed, so one invalid file stops collection
      // before the handler adds anything to the context.
      for ( File xmlFile : xmlFiles )
      {
        try
        {
          validateSource( xmlFile );
        }
        catch ( Throwable t )
        {
          logger.error( "Failed to validate file [{}]. [{}]", 
            xmlFile, LogUtil.shorten( t ) );
          
          throw
            new XTProcessingException( 
              "Failed to validate file [" + xmlFile + "].", t );
        }
      }
    }
    
    // create the handler
    PcadXmlHandler handler =
      new PcadXmlHandler( getContext(), protocol, getLevelsArray() );

    // iterate over the xml files
    for ( File xmlFile : xmlFiles )
    {
      
      // get a stream to the xml file
      try ( InputStream inputStream =
              new BufferedInputStream( new FileInputStream( xmlFile ) ) )
      {
        // instantiate the sax parser with the handler and parse
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External general and parameter entities are turned off so parsing reads nothing from
        // outside the file itself.
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        SAXParser saxParser = factory.newSAXParser();
        // One handler serves all the files, so its ignored entities and ignored count build up
        // across them. postProcess runs after each file.
        saxParser.parse( inputStream, handler );
        
        // post process the handler
        handler.postProcess();
      }
      
      // catch
      catch ( Throwable t )
      {
        String message =
          "PCAD XML Collection Failed [" + xmlFile + "]. " + LogUtil
            .shorten( t );
        logger.error( message, t );
        logErrorLocation( t );
        
        // An XTProcessingException is rethrown as it is so that it is not wrapped a second time.
        if ( t instanceof XTProcessingException )
          throw ( XTProcessingException ) t;
        else
          throw new XTProcessingException( message, t );
      }
    } 
    
    try { Thread.sleep( 250 ); } catch ( Throwable t ) { }

    // collect the ignored entities
    ignoredEntities.addAll( handler.getIgnoredEntities() );
    
    // filter
    int filteredCount = 0;
    if ( hasNameFilter() )
    {
      // The pattern must match the whole entity name, because matches() is used rather than
      // find(). An invalid pattern throws PatternSyntaxException only after all files have been
      // parsed. The one matcher is reused through reset for each name.
      Matcher matcher = Pattern.compile( nameFilter ).matcher( "" );
      for ( XTEntity entity : this.context.getAll() )
      {
        if ( !matcher.reset( entity.getName() ).matches() )
        {
          this.context.remove( entity );
          filteredCount++;
        }
      }
    }
    
    // The collected count is read after name filtering. The Y negation that follows covers every
    // entity in the context, not only those read from these files.
    logger.info( 
      "...collected [{}] and ignored [{}] and filtered [{}] entities in [{}] file(s)...",
      this.context.size(), 
      handler.getIgnoredCount(), 
      filteredCount, 
      xmlFiles.size() );
    
    // invert the Y positions
    getContext().getAll().parallelStream().map( entity -> entity.asGeometry() )
                .forEach( geo -> geo.setPosY( -geo.getPosY() ) );
  }
  

  
  /**
   * Walks the cause chain and logs line, column and message for the first SAXParseException found.
   * It logs nothing when the chain has none.
   */
  private static void logErrorLocation( Throwable t )
  {
    // log the location of the first SAX parse exception in the cause chain
    for ( Throwable current = t; current != null; current = current.getCause() )
    {
      if ( current instanceof SAXParseException )
      {
        SAXParseException spe = ( SAXParseException ) current;
        
        logger.error( "Parser Location: Line: [{}], Column [{}], Message [{}]",
          spe.getLineNumber(), 
          spe.getColumnNumber(), 
          spe.getMessage() );
        return;
      }
    }
  }
  
  
  
  
  /**
   * Validates one file against the PCAD XSD, which is loaded from the classpath on every call. The
   * file is read through a namespace filter built for the PCAD namespace URI. A violation throws,
   * and returning normally means the file passed.
   */
  public static void validateSource( File srcFile ) throws Exception
  {
    logger.info( "Validating PCAD Source File: {}", srcFile );
    
    logger.info( "...loading schema..." );
    Schema schema =
      SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI )
                   .newSchema( 
                     PcadXmlExportCollector.class
                        .getResource( "/ssn-crosstalk/acad/pcad-schema.xsd" ) );

    logger.info( "...validating file..." );
    
    // lock and load
    try ( InputStream inputStream = new FileInputStream( srcFile ) )
    {
      // use a namespace aware filter for the source
      XmlNamespaceFilter nsFilter = 
        new XmlNamespaceFilter( "http://www.ssi.xtalk.com/Pcad" );
      
      // validate the xml file, no exceptions means valid :)
      schema.newValidator()
            .validate( 
              new SAXSource( nsFilter, new InputSource( inputStream ) ) );
      
      logger.info( "...validation successful." );
    }
    catch ( SAXParseException spe )
    {
      // The location is logged here and the original exception is rethrown unchanged. The caller
      // in collect wraps it.
      logErrorLocation( spe );
      throw spe;
    }
  }
  

  
  public static void main( String[] args ) throws Exception
  {
  }
}
