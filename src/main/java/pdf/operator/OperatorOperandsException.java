package pdf.operator;

import java.io.IOException;
import java.util.List;

/**
 * PDF 파일에 있어야하는 operand 수보다 적게 존재할 때 예외처리하는 class.
 */
public final class OperatorOperandsException extends IOException {

	/**
	 * operand 수 부족시 에러 메시지 출력.
	 * 
	 * @param operatorValue - Operator value.
	 * @param operands - operand list.
	 */
	public OperatorOperandsException(PdfOperator operatorValue, List operands) {
		// The message lists the operands that were actually received, using the list's own
		// toString.
		super("Operator " + operatorValue.symbol + " has too few operands: " + operands);
	}

}
