package app.lockfree;

import kotlinx.coroutines.internal.s_2;

import symbols.CoroutineSymbols;

public final class RemoveIfOpenOp extends kotlinx.coroutines.internal.h_2.a_2 {
    // lets the node be added only while the owner's buffer is full
    @Override
    public final s_2 c(Object obj) {
        // Null comes back only while the owner's buffer is full; otherwise CONDITION_FALSE.
        if (owner.isBufferFull()) {
            return null;
        }
        return CoroutineSymbols.CONDITION_FALSE;
    }

    public final ChannelBase owner;

    public RemoveIfOpenOp(ChannelBase.SendNode node, ChannelBase owner) {
        super(node);
        this.owner = owner;
    }
}
