/*
 * Plain holder for one test record (id, name, date-time, isNoted, suid, asset id, asset type name
 * and SCID), with getters and setters that store values without any checks.
 */
package excel.k12teacherapp;

public class TableData {
     
		/**
		 * Fields are package-private, so other classes in this package can read or write them
		 * directly, bypassing the accessors.
		 */
		int _id;
	    String _test_name;
	    String _test_date_time;
	    int _test_isNoted;
	    String _test_suid;
	    String _test_assetid;
	    String _test_assettypename;
	    String _test_SCID;
	    
	  	/**
	  	 * Leaves _id and _test_isNoted at 0 and every String at null until the setters are called.
	  	 */
	  	public TableData(){
	  		
	  	}
	  	
	  	public String get_test_SCID() {
			return _test_SCID;
		}
		public void set_test_SCID(String _test_SCID) {
			this._test_SCID = _test_SCID;
		}
	  	
	  	public String get_test_assettypename() {
			return _test_assettypename;
		}
		public void set_test_assettypename(String _test_assettypename) {
			this._test_assettypename = _test_assettypename;
		}
	  	
	  	public String get_test_assetid() {
			return _test_assetid;
		}
		public void set_test_assetid(String _test_assetid) {
			this._test_assetid = _test_assetid;
		}
	  	
	    // constructor
	    public TableData(int id, String test_name, String date_time,int isNoted,String suid, String assetid, String assettypename, String SCID){
	        // Arguments map to fields in declaration order, with SCID last; for example, new
	        // TableData(1, "Quiz", ..., "S1") sets _test_SCID to "S1".
	        this._id = id;
	        this._test_name = test_name;
	        this._test_date_time = date_time;
	        this._test_isNoted = isNoted;
	        this._test_suid = suid;
	        this._test_assetid = assetid;
	        this._test_assettypename = assettypename;
	        this._test_SCID = SCID;
	    }
	 
	    // getting ID
	    public int get_id(){
	        return this._id;
	    }
	     
	    // setting id
	    public void set_id(int id){
	        this._id = id;
	    }
	    
	    public String get_test_suid() {
			return _test_suid;
		}

		public void set_test_suid(String _test_suid) {
			this._test_suid = _test_suid;
		}
	    
	    // getting Test name
	    public String get_test_name(){
	        return this._test_name;
	    }
	     
	    // setting Test name
	    public void set_test_name(String name){
	        this._test_name = name;
	    }
	    
	    //getting Test date_time
	    public String get_test_date_time(){
	        return this._test_date_time;
	    }
	    
	    //setting Test date_time
	    public void set_test_date_time(String date_time){
	        this._test_date_time = date_time;
	    }
	    
	    //getting isNoted value
	    public int get_test_isNoted(){
	        return this._test_isNoted;
	    }
	    //setting isNoted value
	    public void set_test_isNoted(int isNoted){
	        // Stored as an int with no range check, so any value is kept as given.
	        this._test_isNoted = isNoted;
	    }
}
