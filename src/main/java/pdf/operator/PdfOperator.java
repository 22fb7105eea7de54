package pdf.operator;

import text.StringFormat;

import java.util.concurrent.ConcurrentHashMap;

/** Text for operator in a pdf file. */
public final class PdfOperator {

	/** Operator의 text값을 cache해놓는 map. */
	public static final ConcurrentHashMap CACHE = new ConcurrentHashMap();

	/** Operator의 symbol. */
	public final String symbol;

	/** Operator에 딸린 binary data. */
	public byte[] data;

	/**
	 * Constructor.
	 * 
	 * @param op - Operator symbol.
	 */
	public PdfOperator(String op) {

		// Variable init.
		symbol = op;

		// A symbol starting with / makes construction throw IllegalArgumentException.
		if (symbol.startsWith("/"))
			throw new IllegalArgumentException(StringFormat.format("Operators are not allowed to start with / '", op, "'"));

	}

	/**
	 * PDF file에 있는 text를 cache한 후 객체에 담아주는 메서드.
	 * ID, BI 외의 operator는 cache에서 재사용하고, ID와 BI는 매번 새로 만든다.
	 * 
	 * @param op - Operator symbol.
	 * @return PdfOperator - 생성된 PdfOperator 객체.
	 */
	public static PdfOperator cached(String op) {
		
		// ID and BI always get a new instance, so data set on one never reaches another use; other
		// symbols share one cached instance.
		if (op.equals("ID") || "BI".equals(op))
			return new PdfOperator(op);

		// Variable declaration.
		PdfOperator value = (PdfOperator)CACHE.get(op);
		
		if (value == null) {

			// putIfAbsent returns the earlier value if another thread stored one first; null means
			// ours was stored, so it is read back.
			value = (PdfOperator)CACHE.putIfAbsent(op, new PdfOperator(op));
			if (value == null)
				value = (PdfOperator)CACHE.get(op);

		}

		return value;
		
	}

	/**
	 * PDF operator의 text를 가공하여 return하는 메서드.
	 * 
	 * @return String - 가공된 operator text.
	 */
	@Override
	public final String toString() {
		
		return StringFormat.append(new StringBuilder("PDFOperator{"), this.symbol, "}");
		
	}

}
