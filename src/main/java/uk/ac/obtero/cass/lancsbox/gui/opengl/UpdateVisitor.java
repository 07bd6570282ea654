package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.sun.javafx.geom.Vec3f;

import java.util.Stack;

/**
 * <p>A visitor class that moves children to the position of the parent. The actual updating
 * will be carried out by whoever called this.</p>
 *
 */
public class UpdateVisitor extends Visitor{

  /**
   * <p>Matrix general history</p>
   */
  protected Stack<Vec3f> matrixHistory = new Stack<Vec3f>();
  
  /**
   * <p>The current world Matrix</p>.
   */
  protected Vec3f worldMatrix = null;
  
  /**
   * <p>The last visited node</p>
   */
  protected Node lastNode = null;
  
  /** (non-Javadoc)
   * @see uk.ac.obtero.cass.lancsbox.gui.opengl.Visitor#up()
   */
  @Override
  public void up(){
    if(matrixHistory.size() > 0){
      Vec3f last = matrixHistory.pop();
      // Subtracts exactly the vector pushed by the matching down, so up and down calls must pair.
      worldMatrix.sub(last);
    }
  }
  
  /** (non-Javadoc)
   * @see uk.ac.obtero.cass.lancsbox.gui.opengl.Visitor#down()
   */
  @Override
  public void down(){
    // down reads lastNode, so visit must have run first, or lastNode is null.
    Vec3f last = lastNode.getPosition();
    if(worldMatrix == null){
      worldMatrix = last;
    }else{
      worldMatrix.add(last);
    }
    matrixHistory.push(last);
  }

  /** (non-Javadoc)
   * @see uk.ac.obtero.cass.lancsbox.gui.opengl.Visitor#visit(uk.ac.obtero.cass.lancsbox.gui.opengl.Node)
   */
  @Override
  public void visit(Node each) {
    lastNode = each;
    Vec3f local = each.getPosition();
    if(worldMatrix != null){
      // World position is the node's position plus the sum pushed by its ancestors. Example:
      // parent (1,0,0) and child (0,2,0) give (1,2,0).
      local.add(worldMatrix);
    }
    each.setWorld(local);
  }
  
}
