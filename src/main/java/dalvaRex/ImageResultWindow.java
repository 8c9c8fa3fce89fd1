package dalvaRex;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

////////////////////////////////////////////////////////////////////////////////
// class ImageResultWindow
// image window for the beamforming results, derived from ImageWindow
////////////////////////////////////////////////////////////////////////////////
class ImageResultWindow extends ImageWindow implements 
  ComponentListener, WindowListener {
////////////////////////////////////////////////////////////////////////////////
final BeamformingApp owner;

////////////////////////////////////////////////////////////////////////////////
// ImageResultWindow                                public class constructor
////////////////////////////////////////////////////////////////////////////////
ImageResultWindow(
  BeamformingApp own,
  ImagePlus imp,
  ImageCanvas ic ) {
  super(imp, ic);
  owner = own;
  // The window listens to its own events, so the overrides below receive them.
  this.addWindowListener(this);
  this.addComponentListener(this);
}

////////////////////////////////////////////////////////////////////////////////
// createSubtitle                                       ImageWindow routine 
// override with custom subtitle
////////////////////////////////////////////////////////////////////////////////
public String createSubtitle() {
  String subTitle = null;
  // Shows the owner's subtitle only when enabled; otherwise a fixed text is used. ImageWindow's
  // constructor asks for the subtitle before owner is set.
  if (owner != null && owner.subtitleEnabled == true) {
    subTitle = owner.subtitle;
  } else subTitle = "ACAM 100";
  return subTitle;
} 
////////////////////////////////////////////////////////////////////////////////


////////////////////////////////////////////////////////// windowActivated /////
@Override
public void windowActivated(WindowEvent a) { // null implementation
}


///////////////////////////////////////////////////////////////// windowClosed //
// shuts down window activity
@Override
public void windowClosed (WindowEvent arg0) {
  // Both windowClosing and windowClosed call shutDown, so one close can reach it twice; shutDown
  // must tolerate a repeated call.
  owner.shutDown();
}


/////////////////////////////////////////////////////////////////// windowClosing //
// shuts down window activity
@Override
public void windowClosing (WindowEvent arg0) {
  // Same call as in windowClosed; see the note there.
  owner.shutDown();
}

////////////////////////////////////////////////////////////////// windowDeactivate //
// null implementation
@Override
public void windowDeactivated (WindowEvent arg0) { 
}


////////////////////////////////////////////////////////////////// windowDeiconified //
// null implementation
@Override
public void windowDeiconified (WindowEvent arg0) { 
}


/////////////////////////////////////////////////////////////////// windowIconified //
// null implementation
@Override
public void windowIconified (WindowEvent arg0) {
}


/////////////////////////////////////////////////////////////////// windowOpened //
// null implementation
@Override
public void windowOpened (WindowEvent arg0) {
}


////////////////////////////////////////////////////////////////// componentHidden //
// null implementation
@Override
public void componentHidden(ComponentEvent b) { 
}


/////////////////////////////////////////////////////////////////// componentMoved //
// null implementation
@Override
public void componentMoved(ComponentEvent b) { 
}


////////////////////////////////////////////////////////////////// componentResized //
// rescales the display to the new window size
@Override
public void componentResized(ComponentEvent b) { 
  
  this.getCanvas().setScaleToFit(true);   // forces a re-zoom
  Dimension windowSize = this.getSize();  // actual window size
  // The scale is the smaller of the width and height ratios so the whole image fits. Example: an
  // 800x600 window and a 400x400 image give 2.0 and 1.5, so 1.5 is used.
  owner.magDisplay = windowSize.width/owner.displayWidth;
  double dx = windowSize.height/owner.displayHeight;      
  if ( dx < owner.magDisplay ) owner.magDisplay = dx;   
  this.repaint();        // brute force redraw
}


////////////////////////////////////////////////////////////////// componentShown //
// null implementation
@Override
public void componentShown(ComponentEvent b) {  
}   

////////////////////////////////////////////////////////////////// setSliderHeight //
// flags that the button layout needs updating
@Override
public void setSliderHeight(int Height) { 
  // Replaces the base behaviour without calling it; only marks the owner's buttons for relayout.
  owner.buttonsNeedLayout = true;
}
////////////////////////////////////////////////////////////////////////////////

}
////////////////////////////////////////////// end of class ImageResultWindow //
////////////////////////////////////////////////////////////////////////////////
