// SPDX-License-Identifier: MIT
// Stand-in for the SCSettings contract (not in this repo), for local runs on ganache: a registry
// of chains and assets with only the reads the settlement service calls.
pragma solidity ^0.8.20;

contract SCSettings {
    struct ChainInfo {
        bytes chainId;
        string chainName;
        string rpcUrl;
        uint256 chainType; // model.ChainType: 0 EVM, 1 Solana, 2 Bitcoin
    }

    struct AssetInfo {
        bytes chainId;
    }

    ChainInfo[] private chains;
    mapping(bytes32 => uint256) private chainIndex; // keccak256(chainId) => index + 1
    mapping(uint256 => AssetInfo) private assets;

    function registerChain(bytes calldata chainId, string calldata chainName, string calldata rpcUrl, uint256 chainType) external {
        require(chainIndex[keccak256(chainId)] == 0, "chain exists");
        chains.push(ChainInfo(chainId, chainName, rpcUrl, chainType));
        chainIndex[keccak256(chainId)] = chains.length;
    }

    function registerAsset(uint256 assetId, bytes calldata chainId) external {
        require(chainIndex[keccak256(chainId)] != 0, "unknown chain");
        assets[assetId] = AssetInfo(chainId);
    }

    function getAllChainInfos() external view returns (ChainInfo[] memory) {
        return chains;
    }

    function getAssetInfo(uint256 assetId) public view returns (AssetInfo memory) {
        require(assets[assetId].chainId.length != 0, "unknown asset");
        return assets[assetId];
    }

    function getChainInfoByAssetId(uint256 assetId) external view returns (ChainInfo memory) {
        return chains[chainIndex[keccak256(getAssetInfo(assetId).chainId)] - 1];
    }
}
