/*
 * Holds the options for saving a corpus: the token layout direction and whether part-of-speech,
 * headword and user fields are written. All four values come from the one constructor and are
 * exposed only through getters. The fields are protected, so subclasses or classes in the same
 * package can still change them.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

/*
 * 
 * Class to set up how the file corpus is saved
 */
public class SaveConfig {

    public static enum DIRECTION {
        HORIZONTAL, VERTICAL
    }
    
    /**
     * These initial values are always replaced, because the only constructor assigns all four
     * fields.
     */
    protected DIRECTION direction = DIRECTION.HORIZONTAL;
    protected boolean includePos = false;
    protected boolean includeHeadword = false;
    protected boolean includeUser = false;
    
    public SaveConfig(DIRECTION direction, boolean includePos, boolean includeHeadword,
                      boolean includeUser) {
        this.direction = direction;
        this.includeUser = includeUser;
        this.includeHeadword = includeHeadword;
        this.includePos = includePos;
    }

    public DIRECTION getDirection() {
        return direction;
    }

    public boolean isIncludeHeadword() {
        return includeHeadword;
    }

    public boolean isIncludePos() {
        return includePos;
    }
    
    public boolean isIncludeUser() {
        return includeUser;
    }
}
