/*
 * A parse step that creates a new instance of the stored result type by reflection and lets it
 * parse the packet; a null type yields null.
 */
package com.branoro.iot.sdk;

public final class ClassResult<Result extends ParseResult> extends TransportRequest {
    public ClassResult(Class resultType) {
        super(resultType);
    }

    @Override
    public final Object execute(Packet packet) throws IllegalAccessException, InstantiationException {
        // The type needs an accessible no-argument constructor, or newInstance throws one of the
        // declared exceptions.
        return this.resultType != null ? ((ParseResult) this.resultType.newInstance()).parse(packet) : null;
    }
}
