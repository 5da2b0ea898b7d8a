/*
 * Holds one file-location string; toString prints it with id, which nothing in this class sets, so
 * it shows 0.
 */
package excel.k12teacherapp;

public class fileLocation {
	private int id;
	private String fileLocations;

	public fileLocation() {
	}

	public fileLocation(String fileLocations) {
		super();
		this.fileLocations = fileLocations;
	}

	public String getLocations() {
		return fileLocations;
	}
	
	@Override
	public String toString() {
		return "Book [id=" + id + ", fileLocations=" + fileLocations + "]";
	}
}
