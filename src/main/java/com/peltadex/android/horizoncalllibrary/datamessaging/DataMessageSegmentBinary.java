package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.os.Environment;

/** Segment used to retrieve a binary file
 */
public class DataMessageSegmentBinary extends DataMessageSegmentFile {
	
	//Vars
	protected String fileName;
	protected String fileExtension;
	public static final String DownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	
	//Consturcter
	private DataMessageSegmentBinary(byte Type, byte[] b, String pathName) {
		
		super(Type, b, pathName);

	}
	
	/** Constructor 
	 * @param file data
	 * @param filename
	 */
	public DataMessageSegmentBinary(byte[] b, String filename) {

		super(DataMessageSegmentType.Binary.getProtocolValue(), b, DownloadPath);
		
		String[] t = filename.split("\\.(?=[^\\.]+$)");
		fileName = t[0];
		fileExtension = t.length > 1 ? t[1] : "";
		
	}
	
	public DataMessageSegmentBinary(byte[] b, String pathName, String FileName) {
		
		this(DataMessageSegmentType.Binary.getProtocolValue(), b, pathName);
		
		String[] t = FileName.split("\\.(?=[^\\.]+$)");
		fileName = t[0];
		fileExtension = t.length > 1 ? t[1] : "";
		
	}
	
	//Methods
	/** Defines the filepath for the incoming binary
	 * @return String value of the path
	 */	
	public String GetFilePath() {
		return DownloadPath + "/" + fileName + "." + fileExtension;
	}
	
	/** Filename generator
	 * overriden to generate the filename
	 * @param destinationuserext destination user extension, not used here
	 */	
	@Override
	protected String GenerateFileName(String destinationuserext) {
		
		return fileName + "." + fileExtension;
		
	}
	
	/**Retriever for the filename extension
	 * @return file extension 
	 */
	@Override
	protected String GetFileExtension() {
				
		return fileExtension;
		
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */	
	@Override
	public String GetTypeString() {
		
		return "File";
		
	}
}
