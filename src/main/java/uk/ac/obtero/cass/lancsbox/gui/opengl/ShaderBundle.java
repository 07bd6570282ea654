package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.esotericsoftware.minlog.Log;
import com.jogamp.opengl.GL2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

/**
 * <p>Loads, stores and activates shaders for OpenGL</p>
 *
 */
public class ShaderBundle {
  
  /**
   * <p>Static Null shaders bundle</p>
   */
  public static final ShaderBundle NULL = new ShaderBundle();
  
  /**
   * <p>Vertex shader</p>
   */
  private int vertexShader = -1;
  
  /**
   * <p>Pixel shader</p>
   */
  private int pixelShader = -1;
  
  /**
   * <p>Shader programs</p>
   */
  private int shaders = -1;
  
  /**
   * <p>Vertex shader script</p>
   */
  private String[] vertex = null;
  
  /**
   * <p>Pixel shader script</p>
   */
  private String[] pixel = null;
  
  /**
   * <p>Flag that defines if the shader has been compiled and is ready for use</p>
   */
  private boolean activated = false;
  
  /**
   * <p>String representation</p>
   */
  private String toString = "";
  
  /**
   * <p>Default constructor</p>
   */
  public ShaderBundle() {}
  
  /**
   * <p>Create a shader from a vertex and pixel shader.</p>
   * 
   * @param vertexShader
   * @param pixelShader
   */
  public ShaderBundle(String vertexShader, String pixelShader)
  {
    // Both sources are read when the bundle is built, not when compile runs, so a missing file is
    // logged at construction time.
    vertex = load(vertexShader);
    pixel = load(pixelShader);
    // create toString
    toString = vertexShader + " " + pixelShader;
  }
  
  /**
   * <p>Method to compile the shaders. Must be called after creating a new OpenGL
   * canvas and prior to activating the shader</p>
   * 
   * @param gl interface
   */
  public void compile(GL2 gl) {
    // Shaders are created, sourced, compiled and linked before any status is queried, so all log
    // output comes after linking. An exception skips the line that sets activated, but any ids
    // already assigned stay set.
    try {
      vertexShader = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
      pixelShader = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER); 
      gl.glShaderSource(vertexShader, 1, vertex, null, 0);
      gl.glCompileShader(vertexShader);
      gl.glShaderSource(pixelShader, 1, pixel, null, 0);
      gl.glCompileShader(pixelShader);
      shaders = gl.glCreateProgram();
      gl.glAttachShader(shaders, vertexShader);
      gl.glAttachShader(shaders, pixelShader);
      gl.glLinkProgram(shaders);
      // These checks only write to the log and never throw, so activated is set whether or not
      // compile or link succeeded.
      checkForShaderErrors(gl, vertexShader);
      checkForShaderErrors(gl, pixelShader);
      checkForLinkErrors(gl, shaders, GL2.GL_LINK_STATUS);
      // mark as compiled
      activated = true;
    }
    catch(Exception ex)
    {
      Log.error("Error when activating shaders: " + ex.getLocalizedMessage());
      ex.printStackTrace();
    }
  }
  
  /**
   * <p>Private routine to check for errors when linking OpenGL shaders</p>
   * 
   * @param gl
   * @param target
   * @param type
   */
  private void checkForLinkErrors(GL2 gl, int target, int type)
  {
    // The program is validated before its status is read. The status read is the one passed in as
    // type, which compile sets to GL_LINK_STATUS.
    gl.glValidateProgram(target);
    IntBuffer test = IntBuffer.allocate(1);
    gl.glGetProgramiv(target, type, test);
    if (test.get(0) != GL2.GL_TRUE)
    {
      // query the length of the info log
      gl.glGetProgramiv(target, GL2.GL_INFO_LOG_LENGTH, test);
      String err = "";
      // The same IntBuffer is reused: it now holds the info log length, and glGetProgramInfoLog
      // then overwrites it with the number of characters written.
      ByteBuffer msg = ByteBuffer.allocate(test.get(0));
      gl.glGetProgramInfoLog(target, test.get(0), test, msg);
        for(byte each : msg.array())
          err += (char) each;
      Log.error("Shader Link Error. " + err);
    }
  }

  /**
   * <p>Private routine to check for shader programming errors</p>
   * 
   * @param gl
   * @param shader
   */
  private void checkForShaderErrors(GL2 gl, int shader)
  {
    IntBuffer test = IntBuffer.allocate(1);
    gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, test);
    if(test.get(0) != GL2.GL_TRUE)
    {
      int[] logLength = new int[1];
      gl.glGetShaderiv(shader, GL2.GL_INFO_LOG_LENGTH, logLength, 0);
      // The buffer is sized from GL_INFO_LOG_LENGTH, which counts the terminating null, so that
      // byte is part of the String.
      byte[] msg = new byte[logLength[0]];
      gl.glGetShaderInfoLog(shader, logLength[0], (int[]) null, 0, msg, 0);
      String err = new String(msg);
      Log.error("Shader Valication Error. " + err);
    }
  }
  
  /**
   * <p>Get the shader programme identifier</p>
   * 
   * @return integer ref
   */
  public int getShaderProgramID()
  {
    return shaders;
  }
  
  /**
   * <p>Load shaders</p>
   * 
   * @param name file name
   * @return code
   */
  protected String[] load(String name) {
    // define variables
    InputStream in = null;
    String buffer = "";
    // The classpath resource under /shaders is tried first. The shaders.dir setting is used only
    // when no resource of that name exists.
    String path = "/shaders/" + name + ".txt";
    
    // open the stream we are to read from
    try {
      
      // set the stream for reading
      in = this.getClass().getResourceAsStream(path);
      
      // determine if file is missing, so read from files path instead (user created shaders)
      if(in == null) {
        // get in directory
        path = GUISettingsManager.getString("shaders.dir") + "/" + name + ".txt";
        in = new FileInputStream(new File(path));
      }
      
      // determine if a stream has now been created
      if(in == null) {
        Log.error("Could not load shader: " + path);
      }
      
      // declare a buffer to read data into
      BufferedReader bin = new BufferedReader(new InputStreamReader(in));
      
      // read in everything it contains
      boolean end = false;
      // readLine strips line terminators, so each line gets "\n" back. Without it, a // comment or
      // a # directive in the shader would run on into the next line.
      while(!end) {
        // read in a line
        String line = bin.readLine();
        // detect if this was the end of file and if so then break or add to buffer
        if(line == null) {
          end = true;
        } else {          
          // add to buffer
          buffer += line + "\n";
        }
      }
      
    } catch(IOException ex) {
      // A file missing from shaders.dir arrives here as FileNotFoundException. The buffer then
      // stays empty, and an empty source is returned.
      Log.error("Error loading shader program (" + path + "): " + ex.getLocalizedMessage());
      ex.printStackTrace();
    } finally {
      try {
        if(in != null) {
          in.close();   // make sure we close the file - important
        }
      } catch(IOException ex) {
        Log.error("Error closing shader input stream (" + path + "): " + ex.getLocalizedMessage());
        ex.printStackTrace();
      }
    }
      
    // return unpacked file
    String[] out = {buffer};
    // A single-element array matches the count of 1 that compile passes to glShaderSource.
    return out;
  }
  
  /**
   * <p>Activate the shader</p>
   * 
   * @param gl interface
   */
  public void setActive(GL2 gl) {
    // Uses the id stored by compile. Before compile runs it is still -1.
    gl.glUseProgram(shaders);
  }
  
  /**
   * <p>Determine whether the shader has been compiled (ready for
   * use)</p>
   * 
   * @return boolean status
   */
  public boolean hasBeenCompiled() {
    return activated;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return toString;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    // get object as
    if(obj instanceof ShaderBundle) {
      ShaderBundle other = (ShaderBundle)obj;
      // Equality rests only on the two shader names joined by a space. NULL bundles have an empty
      // string and so equal each other.
      return toString().equals(other.toString());
    } else {
      return super.equals(obj);
    }
  }
  
}
