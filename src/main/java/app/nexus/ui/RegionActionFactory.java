/*
 * Wraps a label and an abstract run callback into Swing actions. createAction captures the range
 * and text in an anonymous AbstractAction named by the stored label. Firing that action hands
 * both, plus the event, to the subclass's run.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class RegionActionFactory implements ActionFactory {
   private String label;

   public RegionActionFactory(String label) {
      this.label = label;
   }

   @Override
   public Action createAction(GenomicRange olddata, String newdata) {
      return new AbstractAction(this.label) {
         @Override
         public void actionPerformed(ActionEvent evt) {
            RegionActionFactory.this.run(olddata, newdata, evt);
         }
      };
   }

   /**
    * Gets the range and text captured when createAction made the action, so every firing of that
    * action reuses the same pair.
    */
   protected abstract void run(GenomicRange range, String text, ActionEvent event);
}
