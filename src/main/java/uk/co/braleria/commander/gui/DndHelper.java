package uk.co.braleria.commander.gui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.logging.Logger;

/**
 * Helper class to set up dragging in/out, as well as dropping onto components.
 * 
 * This is initialised as a builder class using specified flavors and a handler
 * (take in which components should have dnd functionality).
 */
public class DndHelper {
  public final static Logger log=Logger.getLogger(DndHelper.class.getName());

  // ctor params
  private final DataFlavor[] receiveFlavors;
  private final Component component;
  private final DndHandler handler;
  
  // other
  private Component[] otherDropTargets;
  
  /**
   * The builder sets otherDropTargets and sd before calling setupDnD, which reads both.
   */
  private DndHelper(DataFlavor[] receiveFlavors, Component ct, DndHandler dndh) {
    this.receiveFlavors = receiveFlavors;
    this.component = ct;
    this.handler = dndh;
  }
  
  /** drag/drop stuff - setup */
  private void setupDnD() {
    // drop targets are only set up if there are flavors to receive
    if (receiveFlavors.length > 0) {
      // Only drop matters here; the other callbacks leave the drop target's default behaviour.
      DropTargetListener l = new DropTargetListener() {
        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        @Override
        public void drop(DropTargetDropEvent evt) {
          onDrop(evt);
        }
      };
      // One listener serves the component and every extra target, so all drops reach the same
      // handler.
      component.setDropTarget(new DropTarget(component, l));
      for (Component ct: otherDropTargets)
        ct.setDropTarget(new DropTarget(ct, l));        
    }

    DragSource ds = new DragSource(); // drags out of the component use "copy" behaviour
    ds.createDefaultDragGestureRecognizer(component, DnDConstants.ACTION_COPY, 
        new DragGestureListener() {
          @Override
          public void dragGestureRecognized(DragGestureEvent dge) {
            // With no check set, every recognised gesture starts a drag.
            if (sd!=null && !sd.shouldStartDrag(dge))
              return;
            // user has started a drag out of the component
            onDrag(dge, ds);
          }
        } // end anonymous inner class
        ); // end of call to createDefaultDragGestureRecognizer
  }

  /** check whether a recognised drag gesture should start a drag */
  public interface StartDrag {
    boolean shouldStartDrag(DragGestureEvent dge);
  }
  private StartDrag sd = null;

  
  /** drag and drop stuff - called when a drop occurs.  we use the handler given
   *    to the builder to actually handle it. */
  private void onDrop(DropTargetDropEvent evt) {
    log.finer("src="+evt.getSource());
    // receiveFlavors order is the preference order: the first flavor the drop offers wins, and the
    // handler is called once.
    for (DataFlavor df: receiveFlavors) {
      if (evt.isDataFlavorSupported(df)) {
        log.finer("flavor supported, handling drop");
        // accept copy and move drops
        evt.acceptDrop(evt.getDropAction());
        handler.drop(evt, evt.getTransferable());
        return;
      }
    }
    // Reached when no receivable flavor is offered, including when the drop offers none.
    evt.rejectDrop();
  }

  /** drag and drop stuff - called when a drag occurs. */
  private void onDrag(DragGestureEvent dge, final DragSource ds) {
    // A null transferable from the handler means nothing is dragged.
    Transferable t = handler.getTransferable(dge);
    if (t!=null) {      
      // start a drag operation out
      log.finer("starting drag now");
      // Blocks a second drag until dragDropEnd clears the flag.
      if (!dragInProgress) {
        ds.startDrag(dge, DragSource.DefaultCopyDrop, t, new DragSourceListener() {
          public void dragEnter(DragSourceDragEvent dsde) {
            log.finest("dragenter");
          }
          public void dragOver(DragSourceDragEvent dsde) {
            log.finest("dragOver");
          }
          public void dropActionChanged(DragSourceDragEvent dsde) {
            log.finest("dropActionChanged");
          }
          public void dragExit(DragSourceEvent dse) {
            log.finest("dragExit");
          }
          public void dragDropEnd(DragSourceDropEvent dsde) {
            log.finest("dragDropEnd");
            dragInProgress = false;
          }
        });
        // Set only after startDrag returns, so a throwing startDrag leaves the flag false.
        dragInProgress = true;
      }
      else
        log.info("ignoring draggesture as dragInProgress=true");
    }
    else
      log.finer("nothing to transfer");
  }
  /** set while a drag started here is in progress */
  private boolean dragInProgress = false;

  
  /** so our DnD component can handle drop and create a transferable.. */
  public interface DndHandler {
    /**
     * Called after acceptDrop, with the drop's own transferable.
     */
    void drop(DropTargetDropEvent evt, Transferable transferable);
    Transferable getTransferable(DragGestureEvent dge);
  }
  
  // builder
  public static class DndHelperBuilder {
    private final DataFlavor[] receiveFlavors;
    private final Component ct;
    private final DndHandler dndh;
    /**
     * An empty default lets setupDnD loop without a null check.
     */
    private Component[] otherDropTargets = new Component[0];
    private StartDrag sd;
    
    public DndHelperBuilder(DataFlavor[] receiveFlavors, Component ct, DndHandler dndh) {
      this.receiveFlavors = receiveFlavors;
      this.ct = ct;
      this.dndh = dndh;
    }
    
    /** optional other drop targets */
    public DndHelperBuilder otherDropTargets(Component ... otherDropTargets) {
      this.otherDropTargets = otherDropTargets;
      return this;
    }
    
    public DndHelperBuilder shouldStartDragCheck(StartDrag sd) {
      this.sd = sd;
      return this;
    }
    
    public DndHelper create() {
      DndHelper dndHelper = new DndHelper(receiveFlavors, ct, dndh);
      dndHelper.otherDropTargets = this.otherDropTargets;
      dndHelper.sd = this.sd;
      dndHelper.setupDnD();
      return dndHelper;
    }
  }
}
