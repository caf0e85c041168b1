/*
 * Picks a build flavor and includes that flavor's modules by running a Groovy configuration
 * closure against a PluginsConfig, then invoking its include callback once per module path. A
 * non-empty flavor parsed from the CUSTOM_PARAMS environment variable overrides the closure's
 * value. The chosen flavor and flavor list go into JVM system properties and into this object's
 * mutable fields, which each configure call overwrites.
 */
import groovy.lang.Closure
import org.gradle.api.UnknownProjectException

object PluginSettings {

    var currentFlavor: String = ""
    var flavorsStr: String = ""
    /**
     * 执行配置闭包，并按当前 flavor 逐个 include 对应模块。
     * 环境变量 CUSTOM_PARAMS 中指定的 flavor 优先于闭包中配置的 currentFlavor；
     * 找不到对应 flavor 的模块配置时使用 defaultUnionModule，两者都没有则抛出异常。
     */
    @JvmStatic
    fun configure(action: Closure<PluginsConfig>){
        val config = PluginsConfig()
        // DELEGATE_ONLY makes unqualified names in the closure resolve only against config, so its
        // assignments set PluginsConfig fields.
        action.resolveStrategy = Closure.DELEGATE_ONLY
        action.delegate = config
        action.call()

        //如果未获取环境配置，则对工程中的环境进行读取
        val envCurrentFlavor = getEnvCurrentFlavor()
        // Only this closure branch copies the flavor into flavorsStr; a blank env value falls back
        // here because the parsed flavor is trimmed.
        currentFlavor = if (envCurrentFlavor.isEmpty()){
            flavorsStr = config.currentFlavor
            config.currentFlavor
        }else{
            envCurrentFlavor
        }
        System.setProperty("UNIONTYPE", currentFlavor)
        System.setProperty("UNIONFLAVORS", flavorsStr)

        println("UNIONTYPE is:$currentFlavor")

        // With no entry for the flavor, a non-empty defaultUnionModule is used instead.
        val moduleList: List<String> = config.moduleConfig[currentFlavor] ?: run {
            if (config.defaultUnionModule.isEmpty()) {
                throw Exception("error: no config for $currentFlavor")
            } else {
                println("user defaultUnionModule config")
                config.defaultUnionModule
            }
        }

        //逐个 include 当前 flavor 对应的模块
        moduleList.forEach {currPath ->
            config.delegateInclude.invoke(currPath)
        }
    }

    /**
     * 执行配置代码，忽略找不到工程时抛出的 UnknownProjectException
     */
    @JvmStatic
    fun configProjectSafe(configCode: () -> Unit){
        // Only UnknownProjectException is caught; any other exception propagates.
        try {
            configCode.invoke()
        } catch (e: UnknownProjectException) {
            println("configProjectSafe error:${e.message}")
        }
    }

    private fun getEnvCurrentFlavor(): String {
        var curFlavor = ""

        val paramsStr = System.getenv("CUSTOM_PARAMS")
        println("CUSTOM_PARAMS = $paramsStr")
        if (paramsStr != null) {
            // Needs exactly two key=value parts and ignores the keys, so "t=vip;f=vip,free" gives
            // flavor "vip" and flavorsStr "vip,free".
            val paramsSet: List<String> = paramsStr.split(";")
            //判断是否存在自定义的编译变体的参数
            if (paramsSet.size == 2) {
                val unionTypeStr = paramsSet[0]
                val unionFlavorsStr = paramsSet[1]

                //配置当前编译的业务版本
                val unionTypeParams = unionTypeStr.split("=")
                if (unionTypeParams.size == 2) {
                    curFlavor = unionTypeParams[1]
                }
                //配置所有支持的版本集
                val unionFlavorsParams = unionFlavorsStr.split("=")
                if (unionFlavorsParams.size == 2) {
                    flavorsStr = unionFlavorsParams[1]
                    println("UNIONFLAVORS: $flavorsStr")
                }
            }
        }
        curFlavor = curFlavor.trim()

        return curFlavor
    }

    class PluginsConfig {

        /**
         * Reading this or delegateInclude before the closure assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var currentFlavor: String
        var moduleConfig = emptyMap<String, List<String>>()
        var defaultUnionModule = emptyList<String>()
        lateinit var delegateInclude: (currPath: String) -> Unit

    }
}
