// Stand-in for the native worker engine's custom encryption hook (see Worker). The project only
// passes it through to Context.registryCustomEncryption and calls none of its members.
package worker;

public interface CustomEncryptioner {
}
