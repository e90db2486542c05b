// Stand-in for the host persistence layer's Function column: a named SQL function over arguments
// (columns or constant values).
package com.adventnet.ds.query;

public class Function extends Column {
    private final String functionName;
    private final Object[] functionArguments;

    public Function(String functionName, Object... functionArguments) {
        this.functionName = functionName;
        this.functionArguments = functionArguments == null ? new Object[0] : functionArguments;
        setColumnName(functionName);
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getFunctionArguments() {
        return functionArguments;
    }
}
