/*
 * Reads lines from a BufferedReader on a daemon thread and passes each one to registered listeners
 * as a "message" event carrying the line text and the reader's type label. The thread is built in
 * the constructor but started only when the first listener is added. raiseEvent copies the
 * listener vector under the object lock and calls the listeners outside it. msgDisplayLevel sets
 * console output: lower values print more.
 */
import java.io.BufferedReader;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public class AsyncReadLine {
	  public BufferedReader inBuffer;
	  public String type = "";
	  
	  public inputThread thread;
	  public int msgDisplayLevel = 1;
	  public volatile boolean isDone = false;
	  /**
	   * Written only by the reader thread; it stays true across passes until a line arrives, which
	   * is what lets two empty passes in a row be detected.
	   */
	  public boolean wasNullRead = false;
	  
	  public AsyncReadLine (BufferedReader inBuffer) {
		  this (inBuffer, "");
	  }
	  
	  public AsyncReadLine (BufferedReader inBuffer, String type) {
		  this.inBuffer = inBuffer;
		  this.type = type;
		  
		  // Reading starts when the first listener is added, so no line is read before it.
		  thread = new inputThread ();
		  thread.setDaemon (true);
	  }
	  
	  public String toString () {
		  return ("AsyncReadLine ("+type+"): "+inBuffer);
	  }
	  
	  class inputThread extends Thread {
		  public void run () {
			  while (true) {
				  try {
					  try {
						  String newLine;
						  while (null != (newLine = inBuffer.readLine ())) {
							  wasNullRead = false;
							  
							  // Echo happens only at level 0 or below, so the default level of 1
							  // stays quiet.
							  if (msgDisplayLevel < 1)
								  System.out.println ("<"+type+"> "+newLine);
							  
							  String[] paramNames = {"text", "type"};
						      Object[] eventData = {newLine, type};
														  
						      raiseEvent ("message", eventData, paramNames);
						  }
						  // back off only after two null reads in a row
						  if (wasNullRead)
							  Thread.sleep(1000);
						  wasNullRead = true;
						  
					  } catch (Exception e) {
						  // timeouts are only shown at the most verbose level
						  if (msgDisplayLevel < 2 && (msgDisplayLevel < 1 || !"Read timed out".equals (e.getMessage ())))
							  System.err.println ("<"+ type+"> "+e.getMessage()+" ");
						  // Only that exact message ends the thread.
						  if ("Connection reset".equals (e.getMessage ()))
							  return;
						  // Pauses before retrying after any other error; an interrupt during this
						  // sleep reaches the outer catch and ends the thread.
						  Thread.sleep(1000);
					  }
				  } catch (Exception e) {
					  // ignore
					  return;
				  }
			  }			
		  }
	  }
	  
	  public void setDone (boolean done) {
		  isDone = done;
	  }
	  
	  public boolean isDone () {
		  return isDone;
	  }

	  
	  //
	  // Events
	  //
	  // Raise Events
	  //
	  private final Vector<JavaEventListener> data = new Vector<JavaEventListener>();
	    public synchronized void addJavaEventListener(JavaEventListener lis) {
	    	data.addElement(lis);
	    	// Checking for NEW makes start run at most once; adding a listener after the thread
	    	// has ended does not restart it.
	    	if (thread.getState () == Thread.State.NEW)
	    		thread.start ();
	    }
	    public synchronized void removeJavaEventListener(JavaEventListener lis)   {
	    	data.removeElement(lis);
		}
	    //
	    // Java Event Support
	    // Interface for JavaEvent
	    //
	  	public interface JavaEventListener extends EventListener {
	  	    public void Java(JavaEvent E);
	  	}
	  	//
	  	// Class JavaEvent
	  	//
	    public class JavaEvent extends EventObject {
	        private static final long serialVersionUID = 1L;

	    	JavaEvent(Object source,String eventName,Object[] eventData,String[]paramNames)
	        { 
	    	  super (source); 
	          this.eventName=eventName;
	          this.eventData=eventData;
	          this.paramNames=paramNames;
	        } 
	        public String getEventName(){ return eventName; }
	        public Object[] getEventData(){ return eventData; }
	        public String[] getParamNames(){ return paramNames; }
	        public final String eventName;
	        public final Object[] eventData;
	        public final String[] paramNames;
	    }  //class JavaEvent
	    public void raiseEvent(String eventName,Object[] eventData,String[]paramNames){
	        if (msgDisplayLevel<=-2) {
	          System.out.println("[raiseEvent] "+eventName+", eventData="+eventData);
	          // Expects paramNames to be at least as long as eventData, one name per value.
	          for (int i=0;i<eventData.length;i++) System.out.println("[raiseEvent] "+eventName+" => "+paramNames[i]+"="+eventData[i]);
	        }
	        else if (msgDisplayLevel<=-1) System.out.println("[raiseEvent] "+eventName);
	        Vector<JavaEventListener> dataCopy;
	        synchronized(this){
	        	// The copy lets listeners add or remove listeners during dispatch without
	        	// disturbing this loop.
	        	dataCopy = (Vector<JavaEventListener>) data.clone();
	        }  
	        for (int i=0; i<dataCopy.size(); i++) {
	        	// Each listener gets its own JavaEvent, but all of them share the same data and
	        	// name arrays.
	        	dataCopy.elementAt(i).Java(new JavaEvent(this,eventName,eventData,paramNames));
	        }   
	      }  // raiseEvent

}
