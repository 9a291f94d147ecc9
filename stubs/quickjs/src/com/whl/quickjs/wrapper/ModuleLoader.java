// Stand-in for com.whl.quickjs.wrapper.ModuleLoader of quickjs-wrapper: names and supplies the source of
// each module an ES module imports.
package com.whl.quickjs.wrapper;

public abstract class ModuleLoader {
    public abstract boolean isBytecodeMode();

    public abstract byte[] getModuleBytecode(String moduleName);

    public abstract String getModuleStringCode(String moduleName);

    public String moduleNormalizeName(String baseModuleName, String moduleName) {
        return moduleName;
    }
}
