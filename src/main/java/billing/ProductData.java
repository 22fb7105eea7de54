/*
 * Wraps a nullable Integer id as a value: two instances are equal when both ids are null or the
 * ids are equal, and a null id hashes as 0 before the XOR with 1000003.
 */
package billing;

public final class ProductData {
    public final Integer productId;

    public ProductData(Integer num) {
        this.productId = num;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ProductData) {
            Integer id = ((ProductData) o).productId;
            Integer id1 = this.productId;
            return id1 == null ? id == null : id1.equals(id);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Integer num = this.productId;
        return (num == null ? 0 : num.hashCode()) ^ 1000003;
    }

    @Override
    public final String toString() {
        // A null id prints as productId=null.
        return "ProductData{productId=" + this.productId + "}";
    }
}
