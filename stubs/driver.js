// Maker and taker driver for the chain stand-in (see chain.js): sends the user actions on the
// bridge contracts that the settlement service relays, moves chain time, and reads an order's
// state on SCOrder and on each bridge. Prints JSON.
//   node driver.js create <sourceChain> <targetChain> [expiresInSeconds]   (chains: 0001, 0002)
//   node driver.js take <orderIdHex> <chain>
//   node driver.js cancel <orderIdHex> <chain>
//   node driver.js time <seconds>
//   node driver.js state <orderIdHex>
const path = require("path");
const { ethers } = require("ethers");

const deployed = require(path.join(__dirname, "out", "contracts.json"));
const provider = new ethers.JsonRpcProvider(deployed.rpc, undefined, { pollingInterval: 100 });
const bridge = (chain, signer) => new ethers.Contract(deployed.bridges[chain], deployed.abis.SCOrderBridge, signer || provider);
const MAKER = 3, TAKER = 4; // ganache's deterministic accounts

async function send(tx) {
  const receipt = await (await tx).wait();
  return { txHash: receipt.hash, block: receipt.blockNumber };
}

const commands = {
  async create(source, target, expiresIn = "86400") {
    const maker = await provider.getSigner(MAKER);
    const orderId = ethers.hexlify(ethers.randomBytes(32));
    const secret = ethers.randomBytes(32);
    const hashlock = ethers.keccak256(secret);
    const now = (await provider.getBlock("latest")).timestamp;
    const core = [orderId, maker.address, maker.address, "0x", "0x", deployed.assets[source], deployed.assets[target],
      1000n, 2000n, hashlock, BigInt(now) + BigInt(expiresIn)];
    return { orderId, hashlock, orderIdBase64: Buffer.from(ethers.getBytes(orderId)).toString("base64"),
      secretBase64: Buffer.from(secret).toString("base64"), ...(await send(bridge(source, maker).createOrder(core))) };
  },
  async take(orderId, chain) {
    return send(bridge(chain, await provider.getSigner(TAKER)).takeOrder(orderId));
  },
  async cancel(orderId, chain) {
    return send(bridge(chain, await provider.getSigner(MAKER)).cancelOrder(orderId));
  },
  async time(seconds) {
    await provider.send("evm_increaseTime", [Number(seconds)]);
    await provider.send("evm_mine", []);
    return { timestamp: (await provider.getBlock("latest")).timestamp };
  },
  async state(orderId) {
    const order = new ethers.Contract(deployed.order, deployed.abis.SCOrder, provider);
    const o = await order.getOrderById(orderId);
    const bridges = {};
    for (const chain of Object.keys(deployed.bridges)) bridges[chain] = Number(await bridge(chain).state(orderId));
    return { state: Number(await order.state(orderId)), sourceStatus: Number(o.sourceStatus), targetStatus: Number(o.targetStatus),
      sourceTxHash: await order.sourceTxHash(orderId), targetTxHash: await order.targetTxHash(orderId),
      secret: await order.secretOf(orderId), bridges };
  },
};

const [command, ...args] = process.argv.slice(2);
if (!commands[command]) {
  console.error("usage: node driver.js create|take|cancel|time|state ...");
  process.exit(2);
}
commands[command](...args)
  .then((out) => console.log(JSON.stringify(out)))
  .catch((e) => { console.error(e.shortMessage || e.message); process.exit(1); });
