/*
 * Fires an OBJECT_DRAG_DROP script event for the node's proxy id, passing the node's current
 * target id. Both values are read when run() executes, not at construction.
 */
package app.widget;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

public final class DragDropRunnable implements Runnable {
    public final DraggableNode node;

    public DragDropRunnable(DraggableNode draggableNode) {
        this.node = draggableNode;
    }

    @Override
    public final void run() {
        ((ScriptManager) this.node.manager).executeScript("window.core.triggerEvent('" + this.node.proxyId + "', 'OBJECT_DRAG_DROP', ['" + this.node.currentTargetId + "'])", null);
    }
}
