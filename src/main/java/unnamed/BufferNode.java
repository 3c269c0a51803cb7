/*
 * Forms a list node whose value is fixed at construction; the link to the next node is set later,
 * and null marks the end.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/** A replay buffer node; the reference is the next node. */
public class BufferNode extends AtomicReference<BufferNode> {
    private static final long serialVersionUID = 1L;
    public final Object value;

    public BufferNode(Object value) { this.value = value; }
}
