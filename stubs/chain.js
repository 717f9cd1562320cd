// Chain stand-in for the settlement service: starts one local ganache node on 127.0.0.1 that serves
// as the settlement chain and as two EVM bridge chains, compiles the Solidity stand-ins in
// contracts/, deploys SCSettings, SCOrder and one SCOrderBridge per bridge chain, registers the
// chains and assets, and writes the service's settings (out/chain.yml) and the driver's
// (out/contracts.json). Keeps running until stopped.
const fs = require("fs");
const path = require("path");
const ganache = require("ganache");
const solc = require("solc");
const { ethers } = require("ethers");

const PORT = Number(process.env.CHAIN_PORT || 8545);
const RPC = `http://127.0.0.1:${PORT}`;
const SETTLEMENT_CHAIN_ID = 1337;
// chain id bytes (hex), name, chain type (model.ChainType), asset id; the last one is not EVM
const CHAINS = [["0001", "bridge-a", 0, 1], ["0002", "bridge-b", 0, 2], ["0003", "solana-like", 1, 3]];
const OUT = path.join(__dirname, "out");

function compile() {
  const dir = path.join(__dirname, "contracts");
  const sources = {};
  for (const f of fs.readdirSync(dir)) sources[f] = { content: fs.readFileSync(path.join(dir, f), "utf8") };
  const input = {
    language: "Solidity", sources,
    settings: { evmVersion: "shanghai", optimizer: { enabled: true, runs: 200 },
      outputSelection: { "*": { "*": ["abi", "evm.bytecode.object"] } } },
  };
  const output = JSON.parse(solc.compile(JSON.stringify(input)));
  const errors = (output.errors || []).filter((e) => e.severity === "error");
  if (errors.length) throw new Error(errors.map((e) => e.formattedMessage).join("\n"));
  const out = {};
  for (const f of Object.keys(output.contracts)) for (const [name, c] of Object.entries(output.contracts[f])) out[name] = c;
  return out;
}

async function deploy(signer, artifact) {
  const contract = await new ethers.ContractFactory(artifact.abi, artifact.evm.bytecode.object, signer).deploy();
  await contract.waitForDeployment();
  return contract;
}

async function main() {
  const artifacts = compile();
  const server = ganache.server({ wallet: { deterministic: true }, chain: { chainId: SETTLEMENT_CHAIN_ID }, logging: { quiet: true } });
  await server.listen(PORT, "127.0.0.1");
  const keys = Object.values(await server.provider.getInitialAccounts()).map((a) => a.secretKey.replace(/^0x/, ""));

  const provider = new ethers.JsonRpcProvider(RPC, undefined, { pollingInterval: 100 });
  const deployer = await provider.getSigner(0);
  const settings = await deploy(deployer, artifacts.SCSettings);
  const order = await deploy(deployer, artifacts.SCOrder);
  const bridges = {};
  const keyMap = {};
  for (const [i, [chainId, name, type, assetId]] of CHAINS.entries()) {
    await (await settings.registerChain("0x" + chainId, name, RPC, type)).wait();
    await (await settings.registerAsset(assetId, "0x" + chainId)).wait();
    if (type !== 0) continue;
    bridges[chainId] = await (await deploy(deployer, artifacts.SCOrderBridge)).getAddress();
    keyMap[chainId] = [keys[i + 1], bridges[chainId]]; // bridge chains sign with accounts 1 and 2
  }

  fs.mkdirSync(OUT, { recursive: true });
  const yml = [
    "# written by stubs/chain.js for the chain it deployed",
    "blockchain:",
    `  url: [${RPC}]`,
    `  chain-id: ${SETTLEMENT_CHAIN_ID}`,
    `  private-key: "${keys[0]}"`,
    `  contract-setting-address: "${await settings.getAddress()}"`,
    `  contract-order-address: "${await order.getAddress()}"`,
    "  chain-key-map:",
    ...Object.entries(keyMap).map(([id, [key, addr]]) => `    "[${id}]": ["${key}", "${addr}"]`),
  ];
  fs.writeFileSync(path.join(OUT, "chain.yml"), yml.join("\n") + "\n");
  const abis = Object.fromEntries(Object.entries(artifacts).map(([n, a]) => [n, a.abi]));
  fs.writeFileSync(path.join(OUT, "contracts.json"), JSON.stringify({
    rpc: RPC, order: await order.getAddress(), settings: await settings.getAddress(), bridges,
    assets: Object.fromEntries(CHAINS.map(([id, , , asset]) => [id, asset])), abis,
  }, null, 1));
  console.log(`chain stand-in ready on ${RPC}: SCOrder ${await order.getAddress()}, bridges ${JSON.stringify(bridges)}`);
}

main().catch((e) => { console.error(e); process.exit(1); });
