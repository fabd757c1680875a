/*
 * Holds a mutable list row with an id, a place name and a distance string. It reports itself as a
 * special title rather than a section. The name and the distance can be updated after creation.
 */
package uk.co.lanbetro.core.adapters;

public class TitleItem implements Item {
	
	private int _id;
	private String _placename;
  private String _distance;
 
  public TitleItem(int id, String placename, String distance) {
      this._id = id;
      this._placename = placename;
      this._distance = distance;
  }
  
  public String getDistance() {
      return _distance;
  }
  
  public int getID(){
    return _id;
  }
    
  public String getPlacename(){
    return _placename;
  }
  
  public boolean isSection() {
    return false;
  }
  
  /**
   * The distance is a preformatted string, so callers replace the whole text when the location
   * changes.
   */
  public void setDistance(String distance){
      this._distance = distance;
  }
  
  public void setPlacename(String placename){
      this._placename = placename;
  }

	@Override
	public boolean isSpecialTitle() {
		// Marks this row for the special-title handling, which EntryItem does not get.
		return true;
	}
}
