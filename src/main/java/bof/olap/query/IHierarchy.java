package bof.olap.query;

/**
 * A hierarchy shown as a header cell of the result table; its text is the hierarchy caption.
 */
public interface IHierarchy extends IRenderableText {
}
