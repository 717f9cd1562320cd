/*
 * Read-only bindings to a settings contract. Three eth_call queries return every chain record, the
 * asset record for an asset id, or the chain record for an asset id, decoded into ChainInfo and
 * AssetInfo structs. No method here sends a transaction. Instances come only from load, which
 * binds to an address that already exists.
 */
package com.solsavia.settlement.blockchain.generated.scsettings;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.DynamicArray;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.DynamicStruct;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.RemoteFunctionCall;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * <p>Generated with web3j codegen 4.14.0 (SolidityFunctionWrapperGenerator) from the ABI of the
 * stand-in contract in stubs/contracts, without bytecode, then trimmed to the members the service
 * calls.
 */
@SuppressWarnings("rawtypes")
public class SCSettings extends Contract {
    /**
     * Handed to Contract as the binary; this class only wraps an existing address through load.
     */
    public static final String BINARY = "Bin file was not provided";

    public static final String FUNC_GETALLCHAININFOS = "getAllChainInfos";

    public static final String FUNC_GETASSETINFO = "getAssetInfo";

    public static final String FUNC_GETCHAININFOBYASSETID = "getChainInfoByAssetId";

    protected SCSettings(String contractAddress, Web3j web3j, Credentials credentials,
            ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, credentials, contractGasProvider);
    }

    protected SCSettings(String contractAddress, Web3j web3j, TransactionManager transactionManager,
            ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, transactionManager, contractGasProvider);
    }

    /**
     * Returns a raw List because the output is a dynamic array of structs. The custom Callable
     * unwraps the decoded array's elements through convertToNative, and callers must cast each
     * element themselves. An empty array on chain yields an empty list.
     */
    public RemoteFunctionCall<List> getAllChainInfos() {
        final Function function = new Function(FUNC_GETALLCHAININFOS, 
                Arrays.<Type>asList(), 
                Arrays.<TypeReference<?>>asList(new TypeReference<DynamicArray<ChainInfo>>() {}));
        return new RemoteFunctionCall<List>(function,
                new Callable<List>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public List call() throws Exception {
                        // Asking for List.class makes the helper return the array's value, its
                        // list of decoded elements, instead of the DynamicArray wrapper.
                        List<Type> result = (List<Type>) executeCallSingleValueReturn(function, List.class);
                        return convertToNative(result);
                    }
                });
    }

    /**
     * assetId must be non-negative and fit in 256 bits, or building the Uint256 throws. The result
     * holds only the chain id bytes for that asset.
     */
    public RemoteFunctionCall<AssetInfo> getAssetInfo(BigInteger assetId) {
        final Function function = new Function(FUNC_GETASSETINFO, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Uint256(assetId)), 
                Arrays.<TypeReference<?>>asList(new TypeReference<AssetInfo>() {}));
        return executeRemoteCallSingleValueReturn(function, AssetInfo.class);
    }

    /**
     * Takes the same input as getAssetInfo but returns the full ChainInfo record for that asset's
     * chain.
     */
    public RemoteFunctionCall<ChainInfo> getChainInfoByAssetId(BigInteger assetId) {
        final Function function = new Function(FUNC_GETCHAININFOBYASSETID, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Uint256(assetId)), 
                Arrays.<TypeReference<?>>asList(new TypeReference<ChainInfo>() {}));
        return executeRemoteCallSingleValueReturn(function, ChainInfo.class);
    }

    public static SCSettings load(String contractAddress, Web3j web3j, Credentials credentials,
            ContractGasProvider contractGasProvider) {
        return new SCSettings(contractAddress, web3j, credentials, contractGasProvider);
    }

    public static SCSettings load(String contractAddress, Web3j web3j,
            TransactionManager transactionManager, ContractGasProvider contractGasProvider) {
        return new SCSettings(contractAddress, web3j, transactionManager, contractGasProvider);
    }

    /**
     * Decoded chain record. The field order chainId, chainName, rpcUrl, chainType is the tuple
     * order, and the constructor must keep it to decode correctly.
     */
    public static class ChainInfo extends DynamicStruct {
        public byte[] chainId;

        public String chainName;

        public String rpcUrl;

        public BigInteger chainType;

        public ChainInfo(DynamicBytes chainId, Utf8String chainName, Utf8String rpcUrl,
                Uint256 chainType) {
            super(chainId, chainName, rpcUrl, chainType);
            this.chainId = chainId.getValue();
            this.chainName = chainName.getValue();
            this.rpcUrl = rpcUrl.getValue();
            this.chainType = chainType.getValue();
        }
    }

    /**
     * Single-field struct: the decoder still treats it as a tuple, so the bytes come back wrapped
     * in AssetInfo rather than as bare bytes.
     */
    public static class AssetInfo extends DynamicStruct {
        public byte[] chainId;

        public AssetInfo(DynamicBytes chainId) {
            super(chainId);
            this.chainId = chainId.getValue();
        }
    }
}
