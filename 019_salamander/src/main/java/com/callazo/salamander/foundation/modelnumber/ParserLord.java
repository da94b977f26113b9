package com.callazo.salamander.foundation.modelnumber;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.opentools.publicapi.modelnumber.ParseResults;
import com.callazo.opentools.publicapi.xml.ImportXmlResult;
import com.callazo.salamander.foundation.connection.FileConnectionPool;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.ParseFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a group of parse files and runs them against a model/serial number or imported XML options, picking the
 * valid result from the parse file with the highest equipment version.
 */

public class ParserLord {
    /**
     * List order matters: when two valid parse files have equal equipment versions, getBestMatch
     * keeps the one that comes first here.
     */
    private List<ParseFile> parseFiles = new ArrayList<ParseFile>();

    /**
     * Creates and returns a ParserLord for all of the parse files in the FileConnectionPool
     *
     * @param connectionPool - the connectionpool to use
     * @return ParserLord - The newly created ParserLord
     */
    public static ParserLord createParserLord(FileConnectionPool connectionPool) {
        List<ParseFile> parseFiles = connectionPool.getParseFiles();
        ParserLord parserLord = new ParserLord();
        // The new ParserLord starts empty, so it holds exactly the files the source returned, in
        // their order.
        parserLord.add(parseFiles);
        return(parserLord);
    }

    /**
     * Creates and returns a ParserLord for all of the parse files in the SalConnection
     *
     * @param connection - the connection to use
     * @return ParserLord - The newly created ParserLord
     */
    public static ParserLord createParserLord(SalConnection connection) {
        List<ParseFile> parseFiles = connection.getParseFiles();
        ParserLord parserLord = new ParserLord();
        parserLord.add(parseFiles);
        return(parserLord);
    }

    public void clear() {
        parseFiles.clear();
    }

    /**
     * Appends without removing duplicates. A file added twice is run twice, but this cannot change
     * which result wins.
     */
    public void add(List<ParseFile> parseFileList) {
        parseFiles.addAll(parseFileList);
    }

    /**
     * Runs every parse file against the model and serial number and returns the best valid match.
     *
     * @param model
     * @param serial
     * @return ParserInfo - the best matching parser and its results, or null if no parser was valid.
     */
    public ParserInfo parseModelNumber(String model, String serial) {
        List<ParserInfo> validParserList = getValidParsers(model, serial);

        // Returns null when no parse file produced a valid result. Callers must handle that.
        return(getBestMatch(validParserList));
    }

    /**
     * Runs every parse file against the imported XML options and returns the best valid match.
     *
     * @param xmlOptions
     * @return ParserInfo - the best matching parser and its results, or null if no parser was valid.
     */
    public ParserInfo parseXmlOptions(ImportXmlResult xmlOptions) {
        List<ParserInfo> validParserInfoList = getValidParsers(xmlOptions);

        return(getBestMatch(validParserInfoList));
    }

    /**
     * Every parse file is run. A run that throws is printed and skipped, so one broken script does
     * not stop the others from being tried.
     */
    private List<ParserInfo> getValidParsers(String modelNumber, String serialNumber) {
        List<ParserInfo> validParserList = new ArrayList<ParserInfo>();

        for(ParseFile parseFile : parseFiles) {
            // A fresh stream is made per file because running a script reads its input through to
            // the end.
            InputStream parseFileInput = new ByteArrayInputStream(parseFile.getScriptAsBytes());

            ParseResults myResults;

            try {
                myResults = ParseFileRunner.run(parseFileInput, modelNumber, serialNumber);
                // Invalid results are dropped here, so getBestMatch only ever compares valid ones.
                if(myResults.isValid()) {
                    validParserList.add(new ParserInfo(parseFile, myResults));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return(validParserList);
    }

    /**
     * Same as the model/serial overload, except the parse files are fed the imported XML options.
     */
    private List<ParserInfo> getValidParsers(ImportXmlResult xmlOptions) {
        List<ParserInfo> validParserList = new ArrayList<ParserInfo>();

        for(ParseFile parseFile : parseFiles) {
            InputStream parseFileInput = new ByteArrayInputStream(parseFile.getScriptAsBytes());

            ParseResults myResults;

            try {
                myResults = ParseFileRunner.run(parseFileInput, xmlOptions);
                if(myResults.isValid()) {
                    validParserList.add(new ParserInfo(parseFile, myResults));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return(validParserList);
    }

    // Picks the parser whose parse file has the highest equipment version
    private ParserInfo getBestMatch(List<ParserInfo> validParserList) {
        ParserInfo bestMatch = null;

        for(ParserInfo parserInfo : validParserList) {
            if(bestMatch == null) {
                bestMatch = parserInfo;
            }
            else {
                EquipmentVersionHandler parserVersionHandler = new EquipmentVersionHandler(parserInfo.getParseFile().getEquipmentVersion());
                EquipmentVersionHandler bestMatchVersionHandler = new EquipmentVersionHandler(bestMatch.getParseFile().getEquipmentVersion());
                if(parserVersionHandler.compareTo(bestMatchVersionHandler) > 0)
                    bestMatch = parserInfo;
            }
        }

        return(bestMatch);
    }
}
