// Stand-in for the code protector's loader: binds nothing.
package miaomiaohuan0

object DtcLoader {
    fun registerNativesForClass(index: Int, clazz: Class<*>) {}
}
