/*
 * Exposes a decorated entity as a material flow point by reading and writing named properties.
 * Most keys use the mfp: prefix, with tu: and net: keys for transport unit types and protocol.
 * Setters store the value and return the decoration so calls can chain. Several getters fall back
 * to MechNameUtil parsing when their property is missing; functional point number falls back to
 * the unit number. The five telegram type properties decide whether a point counts as a source,
 * announcement, destination, information or exception point.
 */
package com.raltaro.crosstalk.core.context.entity;

import com.raltaro.crosstalk.utility.MechNameUtil;

import java.util.Objects;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.decorations.AbstractXTEntityDecoration;

/**
 * Decoration for entities that are Material Flow Points (MFPs).
 */
public class XTdeMFP extends AbstractXTEntityDecoration {

    private static final long serialVersionUID = 1L;

    
    public XTdeMFP( XTEntity decoratedEntity ) {
        super(decoratedEntity);
    }

    public boolean hasMechanicalName() {
        return this.has("mfp:mechanicalName");
    }
    
    public XTdeMFP setMechanicalName( String mechanicalName ) {
        return ( XTdeMFP ) this.set("mfp:mechanicalName", mechanicalName);
    }

    public String getMechanicalName() {
        return this.getString("mfp:mechanicalName");
    }
    
    public boolean hasMfsNames() {
        return this.has("mfp:mfsNames");
    }
    public XTdeMFP setMfsNames( String logicalName ) {
        return ( XTdeMFP ) this.set("mfp:mfsNames", logicalName);
    }

    public String getMfsNames() {
    	return this.getString("mfp:mfsNames");
    }
    
    
    public boolean isPanel() {
        return this.isType("Panel");
    }

    public boolean isConveyor() {
        return this.isType("Conveyor");
    }

    public XTdeMFP setTUTypes(String tuType){
    	return ( XTdeMFP ) this.set("tu:types", tuType);
    }
    
    public String getTUTypes(){
        return this.getString("tu:types");
        
    }
    
    /**
     * Matches case-insensitively by substring. With tu:types "Pallet,Bin", handlesTUType("bin")
     * looks for "BIN" in "PALLET,BIN" and returns true. The has check comes first, so getTUTypes
     * is only upper-cased when the property exists.
     */
    public boolean handlesTUType(String tuType){
        return this.has("tu:types") && 
                getTUTypes().toUpperCase().contains(tuType.toUpperCase());
    }
    
    public boolean isPalletPoint(){
    	return this.handlesTUType("PALLET");
    }
    
    public boolean isBinPoint(){
    	return this.handlesTUType("BIN");
    }
    
    @Override
    public XTdeMFP setDescription(String description){
    	return ( XTdeMFP ) this.set("mfp:description", description);
    }
    
    public String getDescription(){
    	return this.getString("mfp:description");
    }
    
    public XTdeMFP setFunctionalPointNumber( Integer funtionalPointNumber ) {
        return ( XTdeMFP ) this.set("mfp:functionalPointNumber", funtionalPointNumber);
    }
    
    /**
     * Uses the stored number when present, otherwise getUnitNumber. An MFP without its own
     * functional point number therefore reports its unit number, which may itself be parsed from
     * the mechanical name or the entity name.
     */
    public Integer getFunctionalPointNumber() {
        if( this.has("mfp:functionalPointNumber") ) {
            return this.getInteger("mfp:functionalPointNumber");
        } else {
            return this.getUnitNumber();
        }
    }

    
    /**
     * Writes system, unit and place in that order through the chained setters and returns the
     * result of the last one.
     */
    public XTdeMFP setCoordindates( Integer systemNumber, Integer unitNumber, Integer placeNumber ) {
        return this.setSystemNumber(systemNumber).setUnitNumber(unitNumber).setPlaceNumber(placeNumber);
    }

    
    /**
     * Parses from the mechanical name when one is set, otherwise from the entity name; no stored
     * system name is consulted.
     */
    public String getSystemName() {
        return MechNameUtil.parseSystemName(hasMechanicalName()
                                             ? this.getMechanicalName()
                                             : this.getName());
    }
    public XTdeMFP setSystemNumber( Integer systemNumber ) {
        return ( XTdeMFP ) this.set("mfp:systemNumber", systemNumber);
    }

    public Integer getSystemNumber() {
        // A stored mfp:systemNumber wins, so setSystemNumber overrides whatever the mechanical
        // name encodes.
        if( this.has("mfp:systemNumber") ) {
            return this.getInteger("mfp:systemNumber");
        } else {
            return MechNameUtil.parseSystemNumber(this.getMechanicalName());
        }
    }

    public XTdeMFP setUnitNumber( Integer unitNumber ) {
        return ( XTdeMFP ) this.set("mfp:unitNumber", unitNumber);
    }

    /**
     * Falls back in three steps: the stored mfp:unitNumber, then the number parsed from the
     * mechanical name, then the number parsed from the entity name.
     */
    public Integer getUnitNumber() {
        if( this.has("mfp:unitNumber") ) {
            return this.getInteger("mfp:unitNumber");
        } else if( this.hasMechanicalName() ) {
            return MechNameUtil.parseUnitNumber(this.getMechanicalName());
        } else {
            // try to parse unit number from name
            return MechNameUtil.parseUnitNumber(this.getName());
        }
    }

    public XTdeMFP setPlaceNumber( Integer placeNumber ) {
        return ( XTdeMFP ) this.set("mfp:placeNumber", placeNumber);
    }

    /**
     * A missing place number is not parsed from any name; the caller's default is returned
     * instead, boxed to Integer.
     */
    public Integer getPlaceNumber( int defaultValue ) {
        if( !this.has("mfp:placeNumber") ) {
            return defaultValue;
        }
        return this.getInteger("mfp:placeNumber");
    }

    public XTdeMFP setPanelNumber( Integer panelNumber ) {
        return ( XTdeMFP ) this.set("mfp:panelNumber", panelNumber);
    }

    public Integer getPanelNumber() {
        if( this.has("mfp:panelNumber") ) {
            return this.getInteger("mfp:panelNumber");
        } else {
            return MechNameUtil.parsePanelNumber(this.getMechanicalName());
        }
    }

    public XTdeMFP setConveyorType( String conveyorType ) {
        return ( XTdeMFP ) this.set("mfp:conveyorType", conveyorType);
    }

    public String getConveyorType() {
        if( this.has("mfp:conveyorType") ) {
            return this.getString("mfp:conveyorType");
        } else {
            return MechNameUtil.parseConveyorType(this.getMechanicalName());
        }
    }

    public XTdeMFP setConveyorPlaces( Integer numPlaces ) {
        return ( XTdeMFP ) this.set("mfp:places", numPlaces);
    }
       
    public Integer getConveyorPlaces() {
        return this.getInteger("mfp:places");
    }
    
    public XTdeMFP setConveyorPositions( Integer numPositions ) {
    	return ( XTdeMFP ) this.set("mfp:positions", numPositions);
    }
    
    public Integer getConveyorPositions() {        
        return this.getInteger("mfp:positions");
    }
    
    /**
     * Methods for handling conveyor speed
     * */
    public XTdeMFP setConveyorSpeed( Double speed ) {
    	return ( XTdeMFP ) this.set("mfp:conveyorSpeed", speed);
    }

    public Double getConveyorSpeed() {
    	return this.getDouble("mfp:conveyorSpeed");
    }
    
    /**
     * Flags are stored as the strings "true" or "false", and the matching has... getters read them
     * back with Boolean.valueOf.
     */
    public XTdeMFP setAttributeScanner( boolean hasScanner ) {
        return ( XTdeMFP ) this.set("mfp:attributeScanner", hasScanner ? "true" : "false");
    }
    
    /**
     * Any mfp:CuScanner property, whatever its value, makes this true. Otherwise the stored flag
     * is parsed with a "false" default, so a missing flag or any text other than "true" (ignoring
     * case) gives false.
     */
    public boolean hasAttributeScanner() {
        if( this.has("mfp:CuScanner") ) {
            return true;
        } else {
            return Boolean.valueOf(this.getString("mfp:attributeScanner", "false"));
        }
    }

    public XTdeMFP setAttributeScale( boolean hasScale ) {
        return ( XTdeMFP ) this.set("mfp:attributeScale", hasScale ? "true" : "false");
    }
    
    /**
     * Same rule as hasAttributeScanner, with mfp:CuScale as the overriding property.
     */
    public boolean hasAttributeScale() {
        if( this.has("mfp:CuScale") ) {
            return true;
        } else {
            return Boolean.valueOf(this.getString("mfp:attributeScale", "false"));
        }
    }
   
    public XTdeMFP setAttributeContourControl( boolean hasContourControl ) {
        return ( XTdeMFP ) this.set("mfp:attributeContour", hasContourControl ? "true" : "false");
    }
    
    /**
     * No overriding property here; only mfp:attributeContour decides.
     */
    public boolean hasAttributeContourControl() {

        return Boolean.valueOf(this.getString("mfp:attributeContour", "false"));
    }
   
    
    public XTdeMFP setIFSOCRemarks(String ifsocRemarks) {
    	return ( XTdeMFP ) this.set("mfp:ifsocRemarks", ifsocRemarks);
    }
    
    
    public String getIFSOCRemarks() {
    	return this.getString("mfp:ifsocRemarks" );
    }
    
    
    /**
     * True when at least one of the five telegram types is set; XTDContextMFS.findLogicalMFPs
     * filters on the same five keys.
     */
    public boolean isLogicallyRelevantPoint() {
        
        return this.isSourcePoint() ||
                this.isAnnouncementPoint() ||
                this.isDestinationPoint() ||
                this.isInformationPoint() ||
                this.isExceptionPoint();
    }
    
    /**
     * Each role depends only on whether its telegram type property reads as non-null; the telegram
     * text itself is not examined.
     */
    public boolean isSourcePoint() {
        return this.getSourceTelegramType() != null;
    }
    
    public XTdeMFP setSourceTelegramType( String telegramType ) {
        return ( XTdeMFP ) this.set("mfp:telegramSource", telegramType);
    }    

    public String getSourceTelegramType() {
        return this.getString("mfp:telegramSource");
    }
    public boolean isAnnouncementPoint() {
        return this.getAnnouncementTelegramType() != null;
    }
    
    public XTdeMFP setAnnouncementTelegramType( String telegramType ) {
        return ( XTdeMFP ) this.set("mfp:telegramAnnouncement", telegramType);
    }    

    public String getAnnouncementTelegramType() {
        return this.getString("mfp:telegramAnnouncement");
    }
    public boolean isDestinationPoint() {
        return this.getDestinationTelegramType() != null;
    }
    
    public XTdeMFP setDestinationTelegramType( String telegramType ) {
        return ( XTdeMFP ) this.set("mfp:telegramDestination", telegramType);
    }    

    public String getDestinationTelegramType() {
        return this.getString("mfp:telegramDestination");
    }

    public boolean isInformationPoint() {
        return this.getInformationTelegramType() != null;
    }
    
    /**
     * True only when the information telegram is the sole telegram set. A point with both
     * information and source telegrams returns false here but true from isInformationPoint.
     */
    public boolean isInformationPointOnly() {
    	return this.isInformationPoint() &&
    			!this.isSourcePoint() &&
    			!this.isAnnouncementPoint() &&
    			!this.isDestinationPoint() &&
    			!this.isExceptionPoint();
    }
    
    public XTdeMFP setInformationTelegramType( String telegramType ) {
        return ( XTdeMFP ) this.set("mfp:telegramInformation", telegramType);
    }    
    
    public String getInformationTelegramType() {
        return this.getString("mfp:telegramInformation");
    }
       
    public boolean isExceptionPoint() {
        return this.getExceptionTelegramType() != null;
    }
    
    public XTdeMFP setExceptionTelegramType( String telegramType ) {
        return ( XTdeMFP ) this.set("mfp:telegramException", telegramType);
    }
    
    public String getExceptionTelegramType() {
        return this.getString("mfp:telegramException");
    }

    
    /**
     * Returns this directly instead of casting the result of set as the other setters do.
     */
    public XTdeMFP setNetProtocol(String protocol){
    	this.set("net:protocol", protocol);
    	return this;
    }
    
    public String getNetProtocol(){
    	return this.getString("net:protocol");
    }
    
    /**
     * Compares with Objects.equals, so matching is exact and case-sensitive. A null argument
     * matches when getNetProtocol returns null, and a call with no arguments returns false.
     */
    public boolean isNetProtocol( String... protocols ) {
        String _protocol = this.getNetProtocol();
        for( String protocol : protocols ) {
            if( Objects.equals(protocol, _protocol) ) {
                return true;
            }
        }
        return false;
    }
}
