// Stand-in for the host persistence layer's Operation column: an arithmetic operation over two
// arguments (columns or constant values).
package com.adventnet.ds.query;

public class Operation extends Column {
    public enum operator {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), MODULO("%");

        private final String symbol;

        operator(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    private final operator operation;
    private final Object lhsArgument;
    private final Object rhsArgument;

    public Operation(operator operation, Object lhsArgument, Object rhsArgument) {
        this.operation = operation;
        this.lhsArgument = lhsArgument;
        this.rhsArgument = rhsArgument;
        setColumnName(operation.name());
    }

    public operator getOperation() {
        return operation;
    }

    public Object getLHSArgument() {
        return lhsArgument;
    }

    public Object getRHSArgument() {
        return rhsArgument;
    }
}
