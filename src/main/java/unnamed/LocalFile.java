package unnamed;

public final class LocalFile extends SyncItem {
	
	public long handle = 0;				/* File handle */
	
	public String url;					/* File URL */
	public String mimeType;				/* Mime type */
	public String fileName;				/* File name */
	public String directory = null;		/* Directory path (optional) */
	
	public byte[] content = null;		/* Buffered file content */	
	public long modified = 0L;			/* File 'last modified' time stamp */
	public long size = 0L;				/* File size in bytes */

	public boolean exists = false;		/* Indicates file existence */ 


	public LocalFile(long handle, String url) {
		this.handle = handle;
		setUrl(url);
	}

	public LocalFile(String url) {
		setUrl(url);
	}
	
	public final void setUrl(String url) {
		this.url = url;
		if (url != null && url.startsWith("file://")) {
			setFilePath(url.substring("file://".length()));
		}
	}

	/**
	 * Extracts the file extension from fileName or mimeType
	 * @return null if no file extension can be deducted
	 */
	public final String getExtension() {
		String ext = null;
		if (fileName != null && fileName.lastIndexOf('.') != -1) {
			ext = fileName.substring(fileName.lastIndexOf('.')+1).toLowerCase();
		}
		if (ext == null) {
			ext = mimeType != null && mimeType.indexOf('/') != -1 ? 
					mimeType.substring(mimeType.indexOf('/')+1) :
					null;
		}
		return ext;
	}
	
	public final String getFullPath() {
		if (directory != null) {
			return directory+fileName;
		} else {
			return fileName;
		}
	}

	public final void setFilePath(String path) {
		int lastSlash;
		if ((lastSlash = path.lastIndexOf('/')) < 0) {
			lastSlash = path.lastIndexOf('\\');
		}
		if (lastSlash < 0) {
			fileName = path;
		} else if (lastSlash == path.length()) {
			directory = path;
		} else {
			directory = path.substring(0, lastSlash+1);
			fileName = path.substring(lastSlash+1);
		}
	}
	
	public final void setContent(String base64) {
		content = TextUtil.decodeBase64(base64);
	}

}
