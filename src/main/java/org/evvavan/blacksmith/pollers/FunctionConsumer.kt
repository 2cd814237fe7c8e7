/*
 * Adapts a Kotlin function to a Java Consumer, discarding its result.
 */
package org.evvavan.blacksmith.pollers

import java.util.function.Consumer

internal class FunctionConsumer(private val function: (Any?) -> Any) : Consumer<Any?> {
    override fun accept( value: Any? ) {
        function.invoke( value )
    }
}
