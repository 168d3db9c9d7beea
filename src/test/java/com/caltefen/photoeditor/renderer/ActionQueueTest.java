/*
 * Checks the undo history of ActionQueue: two operations are added, the position is moved before
 * both, getNextOperation steps forward one, and adding a new operation then drops the one after
 * the position. The new operation is left last, with nothing further to redo.
 */
package com.caltefen.photoeditor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActionQueueTest {

    @Test
    public void undoRedoAndNewEditAfterUndo() {
        ActionQueue q = new ActionQueue();
        IActionQueue.IOperation rotation = q.createOperation(0);
        IActionQueue.IOperation crop = q.createOperation(3);
        q.addOperation(rotation);
        q.addOperation(crop);

        // undo both, then redo the first
        q.setCurrentPos(-1);
        assertSame(rotation, q.getNextOperation());
        assertEquals(0, q.getCurrentPos());

        // a new edit replaces the undone crop
        IActionQueue.IOperation stickers = q.createOperation(7);
        q.addOperation(stickers);
        assertEquals(2, q.getOperationsCount());
        assertEquals(1, q.getCurrentPos());
        assertSame(stickers, q.getOperation(1));
        // The number 7 given to createOperation yields a sticker operation.
        assertTrue(stickers instanceof IActionQueue.IStickerOperation);
        assertNull(q.getNextOperation());
    }
}
