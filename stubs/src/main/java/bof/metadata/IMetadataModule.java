// Stand-in for the host's metadata service (BI server).
package bof.metadata;

public interface IMetadataModule {
	void registerReference(IReference reference);
}
